/*
 * Body of a chat-completions call, written to JSON by Jackson and assembled through the Lombok
 * builder, with one Message per conversation turn.
 */
package com.example.baseserver.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DeepSeek 对话补全请求（chat/completions）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeepSeekRequest {

    private String model;

    private List<Message> messages;

    /**
     * Renamed so that the JSON key is max_tokens, which the chat test matches.
     */
    @JsonProperty("max_tokens")
    private Integer maxTokens;

    private Double temperature;

    private Boolean stream;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Message {

        private String role;

        private String content;
    }
}
