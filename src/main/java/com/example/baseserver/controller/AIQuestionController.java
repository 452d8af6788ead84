/*
 * Exposes a GET endpoint under /api/ai that returns every question stored for a goal. It delegates
 * the lookup to AIQuestionService and wraps the list in an ApiResponse.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.QuestionResponse;
import com.example.baseserver.service.AIQuestionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI出题控制器
 */
@RestController
@RequestMapping("/api/ai")
@Tag(name = "AI出题", description = "AI智能出题相关接口")
public class AIQuestionController {

    @Autowired
    private AIQuestionService aiQuestionService;

    /**
     * 获取目标题目
     * @param goalId 目标ID
     * @return 目标下的所有题目
     */
    @GetMapping("/questions/{goalId}")
    @Operation(summary = "获取目标题目", description = "获取指定目标的所有题目")
    public ApiResponse<List<QuestionResponse>> getQuestionsByGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        // Any exception becomes an error ApiResponse that carries its message. Because the method
        // returns normally, Spring still sends its usual success status, so clients must read the
        // body to detect a failure.
        try {
            List<QuestionResponse> questions = aiQuestionService.getQuestionsByGoalId(goalId);
            return ApiResponse.success(questions, "获取题目成功");
        } catch (Exception e) {
            return ApiResponse.error("获取题目失败: " + e.getMessage());
        }
    }
}
