/*
 * Summarises a user's goals as a total, a completed count and their ratio; for example, 1 of 3
 * gives 33.3.
 */
package com.example.baseserver.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户目标统计DTO
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GoalStatisticsDTO {

    private Integer totalGoals;

    private Integer completedGoals;

    /**
     * 完成率（百分比，保留一位小数）
     */
    private Double completionRate;
}
