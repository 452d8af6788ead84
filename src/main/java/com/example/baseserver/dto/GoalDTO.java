/*
 * Carries one learning goal to clients, with the same fields as the Goal entity.
 */
package com.example.baseserver.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 学习目标DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GoalDTO {

    private Long goalId;

    private Long userId;

    private String type;

    private String knowledgePoint;

    private String difficulty;

    private Integer totalQuantity;

    /**
     * The answering test sees this reach 3, with status 2, once all three seeded questions are
     * answered.
     */
    private Integer completedQuantity;

    private Integer estimatedTime;

    private LocalDateTime startTime;

    /**
     * 0:未开始, 1:进行中, 2:已完成
     */
    private Integer status;

    private LocalDateTime createTime;

    /**
     * Non-null once the goal has completed, as the answering test checks.
     */
    private LocalDateTime completeTime;

    /**
     * 累计答题时长（秒）
     */
    private Integer answerDuration;
}
