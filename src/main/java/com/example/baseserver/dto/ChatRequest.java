/*
 * Carries one user's chat message; validation refuses a null userId or whitespace-only content,
 * which the chat test sees as 400.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AI聊天请求DTO
 */
@Data
@NoArgsConstructor
public class ChatRequest {

    @NotNull(message = "用户ID不能为空")
    private Long userId;

    @NotBlank(message = "消息内容不能为空")
    private String content;
}
