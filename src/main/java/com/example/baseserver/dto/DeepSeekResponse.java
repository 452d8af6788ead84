/*
 * Reads a chat-completions reply down to each choice's message, reusing the request's Message
 * class for its role and content.
 */
package com.example.baseserver.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DeepSeek 对话补全响应，只取 choices[].message
 */
@Data
@NoArgsConstructor
public class DeepSeekResponse {

    private List<Choice> choices;

    @Data
    @NoArgsConstructor
    public static class Choice {

        private DeepSeekRequest.Message message;
    }
}
