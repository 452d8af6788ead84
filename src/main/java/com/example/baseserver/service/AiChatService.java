package com.example.baseserver.service;

import com.example.baseserver.dto.ChatRequest;
import com.example.baseserver.dto.ChatResponse;

import java.util.List;

/**
 * Contract for the AI chat feature: sending a message and reading back the stored history.
 */
public interface AiChatService {

    /**
     * 发送聊天消息并获取AI回复
     * @param request 聊天请求对象
     * @return AI回复的响应对象
     */
    ChatResponse sendMessage(ChatRequest request);

    /**
     * 获取用户的聊天历史记录
     * @param userId 用户ID
     * @return 聊天记录列表
     */
    List<ChatResponse> getChatHistory(Long userId);

    /**
     * 获取指定日期的聊天记录
     * @param userId 用户ID
     * @param date 日期
     * @return 聊天记录列表
     */
    List<ChatResponse> getChatHistoryByDate(Long userId, String date);
}
