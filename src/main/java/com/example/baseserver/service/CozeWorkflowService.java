/*
 * Turns a question-generation request into a call to a Coze workflow and maps the reply into a
 * CozeWorkflowResponse. generateQuestions drives the flow: buildCozeRequest shapes the JSON body,
 * callCozeWorkflow posts it with a bearer token, parseCozeResponse checks the reply's error code
 * and unpacks the nested data text, and parseQuestion maps each output element to a
 * GeneratedQuestion. The requested difficulty is passed down so that questions without a
 * difficulty of their own inherit it. Any failure along the way reaches the caller as a
 * RuntimeException.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.CozeWorkflowRequest;
import com.example.baseserver.dto.CozeWorkflowResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Coze工作流服务
 * 负责调用Coze Workflow生成题目
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CozeWorkflowService {

    /**
     * Both are supplied through the Lombok-generated constructor; in this class objectMapper is
     * used only to read responses, while the request map is serialized by restTemplate's message
     * converters.
     */
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    /**
     * Defaults to the public Coze v1 endpoint; callCozeWorkflow appends "/workflow/run" directly,
     * so a value ending in a slash would produce a double slash in the URL.
     */
    @Value("${coze.api.base-url:https://api.coze.cn/v1}")
    private String cozeApiBaseUrl;

    /**
     * No default is given, so the application context fails to start when this property is
     * missing; the same holds for the workflow id below.
     */
    @Value("${coze.api.access-token}")
    private String accessToken;

    @Value("${coze.api.workflow-id}")
    private String workflowId;

    /**
     * 调用Coze工作流生成题目
     * @param request 题目生成请求
     * @return 生成的题目响应
     */
    public CozeWorkflowResponse generateQuestions(CozeWorkflowRequest request) {
        // Timing starts before the request is built, so executionTime covers building, the HTTP
        // round trip and parsing, but not the per-question logging that follows.
        long startTime = System.currentTimeMillis();
        log.info("开始调用Coze工作流生成题目，目标ID: {}, 科目: {}, 题目数量: {}",
                request.getGoalId(), request.getSubject(), request.getTotalQuantity());

        try {
            // 构建请求参数
            Map<String, Object> requestBody = buildCozeRequest(request);

            // 发送请求
            String response = callCozeWorkflow(requestBody);
            // The whole body is logged before parsing, so it is still visible when the later parse
            // or error-code check throws.
            log.info("Coze API原始响应: {}", response);

            // 解析响应
            CozeWorkflowResponse result = parseCozeResponse(response, request.getDifficulty());

            // 计算执行时间
            long executionTime = System.currentTimeMillis() - startTime;
            result.setExecutionTime(executionTime);

            log.info("Coze工作流调用成功，目标ID: {}, 生成题目数量: {}, 耗时: {}ms",
                    request.getGoalId(), result.getQuestions().size(), executionTime);

            // 详细打印生成的题目信息
            if (result.getQuestions() != null && !result.getQuestions().isEmpty()) {
                // Each question is logged with a preview of at most its first 50 characters; a
                // question with no text is logged with a placeholder instead.
                for (int i = 0; i < result.getQuestions().size(); i++) {
                    CozeWorkflowResponse.GeneratedQuestion question = result.getQuestions().get(i);
                    log.info("Coze生成题目[{}] - 目标ID: {}, 题目: {}, 类型: {}, 难度: {}",
                            i + 1,
                            request.getGoalId(),
                            question.getQuestion() != null ? question.getQuestion().substring(0, Math.min(50, question.getQuestion().length())) + "..." : "无题目内容",
                            question.getType(),
                            question.getDifficulty());
                }
            } else {
                log.warn("Coze工作流调用成功但未生成任何题目，目标ID: {}", request.getGoalId());
            }

            return result;

        } catch (Exception e) {
            // Everything thrown inside the try is wrapped again, including the RuntimeExceptions
            // for a non-200 status or a nonzero code, so the caller sees nested messages such as
            // "调用Coze工作流失败: Coze工作流执行失败: <msg>".
            log.error("Coze工作流调用失败，目标ID: {}, 错误: {}", request.getGoalId(), e.getMessage(), e);
            throw new RuntimeException("调用Coze工作流失败: " + e.getMessage(), e);
        }
    }

    /**
     * 构建Coze API请求参数
     */
    private Map<String, Object> buildCozeRequest(CozeWorkflowRequest request) {
        // The resulting body has the shape {"workflow_id": ..., "parameters": {"input": {"type",
        // "difficulty", "total_quantity", "knowledge_point"}}}; these snake_case keys are the
        // input names the workflow receives.
        Map<String, Object> parameters = new HashMap<>();

        Map<String, Object> input = new HashMap<>();
        input.put("type", request.getType());
        input.put("difficulty", request.getDifficulty());
        input.put("total_quantity", request.getTotalQuantity());
        input.put("knowledge_point", request.getKnowledgePoint());

        parameters.put("input", input);

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("workflow_id", workflowId);
        requestBody.put("parameters", parameters);

        log.info("构建Coze请求参数: {}", requestBody);
        return requestBody;
    }

    /**
     * 调用Coze工作流API
     */
    private String callCozeWorkflow(Map<String, Object> requestBody) {
        String url = cozeApiBaseUrl + "/workflow/run";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The access token is sent as a bearer header on every call; nothing here caches or
        // refreshes it.
        headers.set("Authorization", "Bearer " + accessToken);

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

        log.info("调用Coze API: {}", url);
        ResponseEntity<String> response = restTemplate.exchange(
                url, HttpMethod.POST, entity, String.class);

        // Any status other than exactly 200 that reaches this check, such as 202 or 204, is
        // rejected as a failure.
        if (response.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Coze API调用失败，状态码: " + response.getStatusCode());
        }

        return response.getBody();
    }

    /**
     * 解析Coze API响应
     */
    private CozeWorkflowResponse parseCozeResponse(String responseBody, String originalDifficulty) throws JsonProcessingException {
        JsonNode rootNode = objectMapper.readTree(responseBody);

        // 检查错误码
        if (rootNode.has("code") && rootNode.get("code").asInt() != 0) {
            String errorMsg = rootNode.has("msg") ? rootNode.get("msg").asText() : "未知错误";
            throw new RuntimeException("Coze工作流执行失败: " + errorMsg);
        }

        // 解析题目数据
        List<CozeWorkflowResponse.GeneratedQuestion> questions = new ArrayList<>();

        if (rootNode.has("data")) {
            // data is read as text and parsed a second time, so the workflow output is expected as
            // a JSON string embedded in the outer reply, for example "data": "{\"output\":[...]}".
            String dataStr = rootNode.get("data").asText();
            JsonNode dataNode = objectMapper.readTree(dataStr);

            // When data is absent or holds no output array, the result still reports success, just
            // with an empty question list.
            if (dataNode.has("output") && dataNode.get("output").isArray()) {
                for (JsonNode questionNode : dataNode.get("output")) {
                    CozeWorkflowResponse.GeneratedQuestion question = parseQuestion(questionNode, originalDifficulty);
                    questions.add(question);
                }
            }
        }

        // 获取调试URL
        String debugUrl = rootNode.has("debug_url") ? rootNode.get("debug_url").asText() : null;

        return CozeWorkflowResponse.builder()
                .success(true)
                .message("题目生成成功")
                .questions(questions)
                .debugUrl(debugUrl)
                .build();
    }

    /**
     * 解析单个题目
     */
    private CozeWorkflowResponse.GeneratedQuestion parseQuestion(JsonNode questionNode, String originalDifficulty) {
        CozeWorkflowResponse.GeneratedQuestion.GeneratedQuestionBuilder builder =
                CozeWorkflowResponse.GeneratedQuestion.builder();

        // Fields absent from the node stay unset on the builder; asText also turns non-text values
        // into text, so a numeric answer 42 becomes "42".
        if (questionNode.has("question")) {
            builder.question(questionNode.get("question").asText());
        }

        if (questionNode.has("answer")) {
            builder.answer(questionNode.get("answer").asText());
        }

        if (questionNode.has("explanation")) {
            builder.explanation(questionNode.get("explanation").asText());
        }

        if (questionNode.has("knowledge_point")) {
            builder.knowledgePoint(questionNode.get("knowledge_point").asText());
        }

        // 处理difficulty字段，如果为null则使用原始difficulty
        String difficulty = null;
        // A missing key, a JSON null, or blank text such as "  " all lead to originalDifficulty,
        // and the warning is logged in each case; for example {"difficulty": ""} with a requested
        // difficulty of "easy" yields "easy".
        if (questionNode.has("difficulty") && !questionNode.get("difficulty").isNull()) {
            difficulty = questionNode.get("difficulty").asText();
        }
        // 如果API返回的difficulty为null或空，使用原始difficulty
        if (difficulty == null || difficulty.trim().isEmpty()) {
            difficulty = originalDifficulty;
            log.warn("Coze API返回的difficulty为null，使用原始difficulty: {}", originalDifficulty);
        }
        builder.difficulty(difficulty);

        // 处理选项（如果存在）
        if (questionNode.has("options") && questionNode.get("options").isArray()) {
            List<String> options = new ArrayList<>();
            for (JsonNode optionNode : questionNode.get("options")) {
                options.add(optionNode.asText());
            }
            builder.options(options);
            builder.type("选择题");
        } else {
            builder.type("填空题");
        }

        return builder.build();
    }
}
