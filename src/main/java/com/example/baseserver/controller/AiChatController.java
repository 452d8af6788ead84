/*
 * Provides the chat endpoints under /api/ai: sending a message to the AI, and reading a user's
 * chat history either in full or for one date. Each handler logs the request, delegates to
 * AiChatService and wraps the result in an ApiResponse. Each handler catches any exception, logs
 * it with its stack trace and returns an error ApiResponse with the message, rather than letting
 * Spring produce an error status.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.ChatRequest;
import com.example.baseserver.dto.ChatResponse;
import com.example.baseserver.service.AiChatService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI聊天控制器
 * 提供AI对话相关的API接口
 */
@RestController
@RequestMapping("/api/ai")
@Tag(name = "AI对话", description = "AI对话相关接口")
@Validated
public class AiChatController {

    private static final Logger log = LoggerFactory.getLogger(AiChatController.class);

    @Autowired
    private AiChatService aiChatService;

    /**
     * 发送消息给AI并获取回复
     */
    @PostMapping("/chat")
    @Operation(summary = "发送消息", description = "发送消息给AI并获取回复")
    public ApiResponse<ChatResponse> sendMessage(@Valid @RequestBody ChatRequest request) {
        // @Valid runs bean validation on the body before this method is entered. A constraint
        // failure therefore throws outside this try block and does not become the error
        // ApiResponse below.
        try {
            // The full message content goes to the info log together with the user ID.
            log.info("接收到用户[{}]的消息: {}", request.getUserId(), request.getContent());
            ChatResponse response = aiChatService.sendMessage(request);
            return ApiResponse.success(response, "消息发送成功");
        } catch (Exception e) {
            log.error("发送消息失败: {}", e.getMessage(), e);
            return ApiResponse.error("发送消息失败: " + e.getMessage());
        }
    }

    /**
     * 获取用户的聊天记录
     */
    @GetMapping("/chat/history/{userId}")
    @Operation(summary = "获取聊天记录", description = "获取用户的完整聊天历史记录")
    public ApiResponse<List<ChatResponse>> getChatHistory(@PathVariable Long userId) {
        try {
            log.info("获取用户[{}]的聊天记录", userId);
            List<ChatResponse> chatHistory = aiChatService.getChatHistory(userId);
            return ApiResponse.success(chatHistory, "获取聊天记录成功");
        } catch (Exception e) {
            log.error("获取聊天记录失败: {}", e.getMessage(), e);
            return ApiResponse.error("获取聊天记录失败: " + e.getMessage());
        }
    }

    /**
     * 按日期获取用户聊天记录
     */
    @GetMapping("/chat/history/{userId}/date")
    @Operation(summary = "按日期获取聊天记录", description = "获取用户指定日期的聊天记录")
    public ApiResponse<List<ChatResponse>> getChatHistoryByDate(
            @PathVariable Long userId,
            @RequestParam String date) {
        try {
            log.info("获取用户[{}]日期[{}]的聊天记录", userId, date);
            // date is passed on as the raw query string, and its parsing and format are left to
            // AiChatService. A parse failure there returns as the error response below.
            List<ChatResponse> chatHistory = aiChatService.getChatHistoryByDate(userId, date);
            return ApiResponse.success(chatHistory, "获取聊天记录成功");
        } catch (Exception e) {
            log.error("获取聊天记录失败: {}", e.getMessage(), e);
            return ApiResponse.error("获取聊天记录失败: " + e.getMessage());
        }
    }
}
