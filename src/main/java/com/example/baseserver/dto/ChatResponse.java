/*
 * Describes one stored chat message, from the user or the AI, as it is returned to clients with
 * its stored id and time.
 */
package com.example.baseserver.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * AI聊天消息响应DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChatResponse {

    private Long chatId;

    private Long userId;

    private String content;

    /**
     * MessageType 的 code
     */
    private String type;

    private LocalDateTime timestamp;

    /**
     * 消息类型：用户消息 / AI回复
     */
    public enum MessageType {
        /**
         * These codes are what clients see in type; the chat test expects "ai" on a reply.
         */
        USER("user"),
        AI("ai");

        private final String code;

        MessageType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
