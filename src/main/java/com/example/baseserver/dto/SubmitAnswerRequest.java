/*
 * Carries a user's answer to one question of a goal. Lombok adds the accessors, a builder and both
 * constructors.
 */
package com.example.baseserver.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 提交答案请求DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubmitAnswerRequest {
    
    @NotNull(message = "用户ID不能为空")
    private Long userId;
    
    @NotNull(message = "目标ID不能为空")
    private Long goalId;
    
    @NotNull(message = "题目ID不能为空")
    @JsonProperty("detailId")
    private Long detailId;
    
    /**
     * contentId 作为 detailId 的别名
     */
    @JsonProperty("contentId")
    public void setContentId(Long contentId) {
        // A JSON body may name the question ID either detailId or contentId. Both land in
        // detailId, so either key satisfies the NotNull check.
        this.detailId = contentId;
    }
    
    private String userAnswer;
    
    private Integer answerDuration;
}
