/*
 * Holds a goal submission from a client. Lombok writes the accessors and both constructors, and
 * Bean Validation requires a user ID and a non-blank goal type.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 目标请求DTO
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GoalRequest {
    
    @NotNull(message = "用户ID不能为空")
    private Long userId;
    
    @NotBlank(message = "目标类型不能为空")
    private String goalType;
    
    private String goalContent;
    
    private String difficulty;
    
    /**
     * Min checks only a non-null value, so an absent count passes while 0 or a negative count
     * fails.
     */
    @Min(value = 1, message = "题目数量必须大于0")
    private Integer totalQuantity;
    
    private Integer estimatedTime;
    
    private LocalDateTime startTime;

    /**
     * Written by hand rather than by Lombok, and it lists all seven fields.
     */
    @Override
    public String toString() {
        return "GoalRequest{userId=" + userId + ", goalType='" + goalType + "', goalContent='" + goalContent
                + "', difficulty='" + difficulty + "', totalQuantity=" + totalQuantity + ", estimatedTime="
                + estimatedTime + ", startTime=" + startTime + "}";
    }
}
