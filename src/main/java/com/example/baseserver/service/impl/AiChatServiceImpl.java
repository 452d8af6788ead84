/*
 * Records a user's chat with the AI model and reads it back. sendMessage saves the user's message,
 * asks DeepSeekApiService for a reply, saves that reply and returns it. If a step up to the
 * reply's save throws, a fixed apology is saved as an AI message and returned instead of the
 * exception. History is read from AiChatRepository either in full or for one calendar day, and
 * every stored row becomes a ChatResponse through the same field copy.
 */
package com.example.baseserver.service.impl;

import com.example.baseserver.dto.ChatRequest;
import com.example.baseserver.dto.ChatResponse;
import com.example.baseserver.entity.AiChat;
import com.example.baseserver.repository.AiChatRepository;
import com.example.baseserver.service.AiChatService;
import com.example.baseserver.service.DeepSeekApiService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI对话服务实现类
 */
@Service
public class AiChatServiceImpl implements AiChatService {

    private static final Logger log = LoggerFactory.getLogger(AiChatServiceImpl.class);

    @Autowired
    private AiChatRepository aiChatRepository;

    @Autowired
    private DeepSeekApiService deepSeekApiService;

    @Override
    @Transactional
    public ChatResponse sendMessage(ChatRequest request) {
        try {
            // 保存用户消息
            AiChat userMessage = new AiChat();
            userMessage.setUserId(request.getUserId());
            userMessage.setContent(request.getContent());
            userMessage.setType(ChatResponse.MessageType.USER.getCode());
            userMessage.setTimestamp(LocalDateTime.now());
            // Saved before the API call, so the user's message stays recorded even when the reply
            // fails. Because the failure is caught rather than thrown, the transaction commits
            // both this row and the fallback row.
            aiChatRepository.save(userMessage);

            log.info("用户[{}]发送消息: {}", request.getUserId(), request.getContent());

            // 调用DeepSeek API获取回复
            String aiReply = deepSeekApiService.sendMessage(request.getContent());

            // 保存AI回复
            AiChat aiMessage = new AiChat();
            aiMessage.setUserId(request.getUserId());
            aiMessage.setContent(aiReply);
            aiMessage.setType(ChatResponse.MessageType.AI.getCode());
            aiMessage.setTimestamp(LocalDateTime.now());
            // The response is built from the saved entity, so it carries whatever chatId the saved
            // row holds.
            AiChat savedAiMessage = aiChatRepository.save(aiMessage);

            log.info("AI回复用户[{}]: {}", request.getUserId(), aiReply);

            return ChatResponse.builder()
                    .chatId(savedAiMessage.getChatId())
                    .userId(savedAiMessage.getUserId())
                    .content(savedAiMessage.getContent())
                    .type(savedAiMessage.getType())
                    .timestamp(savedAiMessage.getTimestamp())
                    .build();

        } catch (Exception e) {
            // Covers failures from the first save, the API call or the second save. The fallback
            // is stored with type AI so it appears as a reply in the history.
            log.error("处理用户[{}]消息失败: {}", request.getUserId(), e.getMessage(), e);
            
            // 保存错误消息
            AiChat errorMessage = new AiChat();
            errorMessage.setUserId(request.getUserId());
            errorMessage.setContent("抱歉，我现在无法回答您的问题，请稍后再试。");
            errorMessage.setType(ChatResponse.MessageType.AI.getCode());
            errorMessage.setTimestamp(LocalDateTime.now());
            AiChat savedErrorMessage = aiChatRepository.save(errorMessage);

            return ChatResponse.builder()
                    .chatId(savedErrorMessage.getChatId())
                    .userId(savedErrorMessage.getUserId())
                    .content(savedErrorMessage.getContent())
                    .type(savedErrorMessage.getType())
                    .timestamp(savedErrorMessage.getTimestamp())
                    .build();
        }
    }

    @Override
    public List<ChatResponse> getChatHistory(Long userId) {
        // Newest message first, by timestamp descending.
        List<AiChat> chatList = aiChatRepository.findByUserIdOrderByTimestampDesc(userId);
        return chatList.stream()
                .map(this::convertToResponse)
                .collect(Collectors.toList());
    }

    @Override
    public List<ChatResponse> getChatHistoryByDate(Long userId, String date) {
        // Named keywords resolve to a day relative to now: yesterday is one day back and 7daysAgo
        // is seven. That day is formatted by LocalDate.toString as yyyy-MM-dd. Any other value is
        // passed through unchanged, so an explicit date string also works. A null date throws
        // NullPointerException at the switch.
        LocalDateTime now = LocalDateTime.now();
        String queryDate;
        
        switch (date) {
            case "today":
                queryDate = now.toLocalDate().toString();
                break;
            case "yesterday":
                queryDate = now.minusDays(1).toLocalDate().toString();
                break;
            case "dayBefore":
                queryDate = now.minusDays(2).toLocalDate().toString();
                break;
            case "3daysAgo":
                queryDate = now.minusDays(3).toLocalDate().toString();
                break;
            case "4daysAgo":
                queryDate = now.minusDays(4).toLocalDate().toString();
                break;
            case "5daysAgo":
                queryDate = now.minusDays(5).toLocalDate().toString();
                break;
            case "6daysAgo":
                queryDate = now.minusDays(6).toLocalDate().toString();
                break;
            case "7daysAgo":
                queryDate = now.minusDays(7).toLocalDate().toString();
                break;
            default:
                queryDate = date;
                break;
        }

        // The resolved string is handed to the repository as text, without being parsed here.
        List<AiChat> chatList = aiChatRepository.findByUserIdAndDate(userId, queryDate);
        return chatList.stream()
                .map(this::convertToResponse)
                .collect(Collectors.toList());
    }

    /**
     * 转换实体为响应DTO
     */
    private ChatResponse convertToResponse(AiChat aiChat) {
        // Plain field copy; sendMessage builds the same shape inline for the rows it saves.
        return ChatResponse.builder()
                .chatId(aiChat.getChatId())
                .userId(aiChat.getUserId())
                .content(aiChat.getContent())
                .type(aiChat.getType())
                .timestamp(aiChat.getTimestamp())
                .build();
    }
}
