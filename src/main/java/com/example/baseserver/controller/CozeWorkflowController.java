/*
 * Exposes two HTTP endpoints under /api/coze that drive question generation through
 * CozeWorkflowService. The GET test endpoint builds a fixed sample request and returns the raw
 * workflow response without saving anything. The POST endpoint forwards the client's request and,
 * only when the workflow reports success and a goal ID is present, passes the response to
 * AIQuestionService to persist the questions against that goal. Both services are set once by the
 * constructor and shared by all requests. Every outcome is returned as a HashMap body with a
 * success flag and message rather than a typed DTO.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.CozeWorkflowRequest;
import com.example.baseserver.dto.CozeWorkflowResponse;
import com.example.baseserver.dto.QuestionResponse;
import com.example.baseserver.service.AIQuestionService;
import com.example.baseserver.service.CozeWorkflowService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Coze工作流控制类
 * 提供Coze工作流相关的API接口
 */
@RestController
@RequestMapping("/api/coze")
@Tag(name = "Coze工作流", description = "Coze工作流API调用相关接口")
public class CozeWorkflowController {

    private static final Logger log = LoggerFactory.getLogger(CozeWorkflowController.class);
    /**
     * Final and assigned only by the constructor, so the same service instance handles every
     * request.
     */
    private final CozeWorkflowService cozeWorkflowService;
    private final AIQuestionService aiQuestionService;

    /**
     * 测试Coze工作流
     * @return 测试结果
     */
    @GetMapping("/test")
    @Operation(summary = "测试Coze工作流", description = "测试调用Coze工作流，验证配置和参数")
    public ResponseEntity<Map<String, Object>> testCozeWorkflow() {
        // Any exception from building the request or calling the workflow ends in the catch block
        // and becomes a 500 response.
        try {
            // 创建测试请求
            CozeWorkflowRequest testRequest = CozeWorkflowRequest.builder()
                    .userId(1L)
                    .goalId(1L)
                    .type("选择题")
                    .difficulty("简单")
                    .totalQuantity(3)
                    .knowledgePoint("测试知识点")
                    .build();
            
            log.info("开始测试Coze工作流调用");
            
            // 调用Coze工作流服务
            CozeWorkflowResponse cozeResponse = cozeWorkflowService.generateQuestions(testRequest);
            
            // success is set to true whenever generateQuestions returns without throwing, even if
            // cozeResponse itself reports failure; the echoed testRequest shows the caller exactly
            // which inputs were sent.
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("message", "测试成功");
            result.put("testRequest", testRequest);
            result.put("cozeResponse", cozeResponse);
            result.put("timestamp", System.currentTimeMillis());
            
            // The workflow's own success flag is only logged here; it does not change the test
            // response.
            log.info("Coze工作流测试完成，成功状态: {}", cozeResponse.getSuccess());
            
            return ResponseEntity.ok(result);
            
        } catch (Exception e) {
            log.error("Coze工作流测试失败: {}", e.getMessage(), e);
            
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            errorResult.put("message", "测试失败: " + e.getMessage());
            errorResult.put("timestamp", System.currentTimeMillis());
            
            // The body carries the exception message but, unlike the success path, no request or
            // response echo.
            return ResponseEntity.internalServerError().body(errorResult);
        }
    }

    /**
     * 调用Coze工作流生成题目
     * @param request 工作流请求参数，包含goal_id字段
     * @return 工作流响应结果
     */
    @PostMapping("/generate-questions")
    @Operation(summary = "生成学习题目", description = "调用Coze工作流根据学习目标生成题目并存储到goal_of_detail表")
    public ResponseEntity<Map<String, Object>> generateQuestions(
            @Valid @RequestBody CozeWorkflowRequest request) {
        
        // @Valid runs before this method body, so a request that fails bean validation never
        // reaches these log lines or the catch block below.
        log.info("接收到Coze工作流请求 - 目标ID: {}, 用户ID: {}, 知识点: {}, 题目数量: {}, 难度: {}",
                request.getGoalId(), request.getUserId(), request.getKnowledgePoint(),
                request.getTotalQuantity(), request.getDifficulty());
        log.info("🔍 详细请求信息 - goalId类型: {}, goalId值: {}, goalId是否为null: {}",
                request.getGoalId() != null ? request.getGoalId().getClass().getSimpleName() : "null",
                request.getGoalId(), request.getGoalId() == null);
        
        try {
            // 调用Coze工作流服务
            log.info("开始调用Coze工作流生成题目，目标ID: {}", request.getGoalId());
            CozeWorkflowResponse response = cozeWorkflowService.generateQuestions(request);
            
            // A null question list is logged as 0. The branch check that follows unboxes
            // getSuccess(), so a null flag throws and is reported through the catch block as a
            // 500.
            log.info("Coze工作流调用完成 - 目标ID: {}, 成功状态: {}, 生成题目数量: {}", 
                    request.getGoalId(), response.getSuccess(), 
                    response.getQuestions() != null ? response.getQuestions().size() : 0);
            
            // 如果生成成功且包含goal_id，将生成的题目保存到goal_of_detail表
            if (response.getSuccess() && request.getGoalId() != null) {
                log.info("开始将Coze生成的题目保存到数据库，目标ID: {}", request.getGoalId());
                // The list returned by the save, not the workflow's raw questions, is what the
                // client receives; the knowledge point from the request is passed along with each
                // save.
                List<QuestionResponse> savedQuestions = aiQuestionService.saveCozeQuestionsToGoalDetail(
                        response, request.getGoalId(), request.getKnowledgePoint());
                
                // Success rate uses integer division: 3 generated and 2 saved gives 200 / 3 = 66.
                // A null or empty question list yields 0 instead of dividing by zero.
                log.info("题目保存完成 - 目标ID: {}, 预期保存数量: {}, 实际保存数量: {}, 保存成功率: {}%",
                        request.getGoalId(), 
                        response.getQuestions() != null ? response.getQuestions().size() : 0,
                        savedQuestions.size(),
                        response.getQuestions() != null && response.getQuestions().size() > 0 ? 
                                (savedQuestions.size() * 100 / response.getQuestions().size()) : 0);
                
                // 验证每个保存题目的goalId
                log.info("🔍 开始验证保存题目的goalId一致性，预期goalId: {}", request.getGoalId());
                // This loop only logs; a goal ID mismatch does not alter the response or stop
                // processing.
                for (int i = 0; i < savedQuestions.size(); i++) {
                    QuestionResponse savedQuestion = savedQuestions.get(i);
                    log.info("🔍 题目{}验证 - detailId: {}, goalId: {}, 预期goalId: {}, 一致性: {}", 
                            i + 1, savedQuestion.getDetailId(), savedQuestion.getGoalId(), 
                            request.getGoalId(),
                            Objects.equals(request.getGoalId(), savedQuestion.getGoalId()) ? "✅一致" : "❌不一致");
                    
                    // Cannot throw NullPointerException here because the enclosing branch requires
                    // a non-null goal ID; Long.equals compares values, so distinct boxed instances
                    // with the same number match.
                    if (!request.getGoalId().equals(savedQuestion.getGoalId())) {
                        log.error("❌ 发现goal_id不一致的题目！请求目标ID: {}, 保存的目标ID: {}, 题目ID: {}", 
                                request.getGoalId(), savedQuestion.getGoalId(), savedQuestion.getDetailId());
                    }
                }
                
                // debugUrl and executionTime are copied from the workflow response and may be null
                // if the workflow did not supply them.
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("message", "题目生成成功");
                result.put("questions", savedQuestions);
                result.put("debugUrl", response.getDebugUrl());
                result.put("executionTime", response.getExecutionTime());
                
                log.info("🔍 返回响应数据 - 成功: {}, 题目数量: {}", 
                        true, savedQuestions.size());
                // Logging only; it repeats each returned question's detail and goal IDs.
                for (int i = 0; i < savedQuestions.size(); i++) {
                    QuestionResponse q = savedQuestions.get(i);
                    log.info("🔍 返回题目{} - detailId: {}, goalId: {}", i + 1, q.getDetailId(), q.getGoalId());
                }
                
                log.info("Coze工作流处理完成，目标ID: {}", request.getGoalId());
                return ResponseEntity.ok(result);
            } else {
                // Covers both a failed workflow and a missing goal ID. Both get the same message
                // and an HTTP 200 with success false, so clients must read the flag rather than
                // the status code.
                log.warn("跳过题目保存 - 目标ID: {}, Coze调用成功: {}, 目标ID是否为空: {}", 
                        request.getGoalId(), response.getSuccess(), request.getGoalId() == null);
                
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("message", "题目保存失败");
                result.put("questions", new ArrayList<>());
                
                log.info("Coze工作流处理完成，目标ID: {}", request.getGoalId());
                return ResponseEntity.ok(result);
            }
            
        } catch (Exception e) {
            // Exceptions from either the workflow call or the save land here; questions is still
            // an empty list so the body shape matches the success case.
            log.error("Coze工作流处理失败 - 目标ID: {}, 错误: {}", request.getGoalId(), e.getMessage(), e);
            
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            errorResult.put("message", "题目生成失败: " + e.getMessage());
            errorResult.put("questions", new ArrayList<>());
            
            return ResponseEntity.internalServerError().body(errorResult);
        }
    }

    /**
     * Spring uses this single constructor to inject both services.
     */
    public CozeWorkflowController(final CozeWorkflowService cozeWorkflowService, final AIQuestionService aiQuestionService) {
        this.cozeWorkflowService = cozeWorkflowService;
        this.aiQuestionService = aiQuestionService;
    }
}
