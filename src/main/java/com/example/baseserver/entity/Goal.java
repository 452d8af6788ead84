/*
 * Maps one user's learning goal: what to practise, how many questions it has, how many are done,
 * its status and its timing.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 学习目标实体
 * status: 0 未开始, 1 进行中, 2 已完成
 */
@Entity
@Table(name = "goal")
@Data
@NoArgsConstructor
public class Goal {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "goal_id")
    private Long goalId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    @Column(name = "type")
    private String type;

    /**
     * May be null; the answering test completes a goal created without goalContent, and that goal
     * still gets a report and achievements.
     */
    @Column(name = "knowledge_point")
    private String knowledgePoint;

    @Column(name = "difficulty")
    private String difficulty;

    @Column(name = "total_quantity")
    private Integer totalQuantity;

    /**
     * The answering test sees status 1 after the first answer and status 2 after the last of
     * three, with this count at 3.
     */
    @Column(name = "completed_quantity")
    private Integer completedQuantity;

    @Column(name = "estimated_time")
    private Integer estimatedTime;

    @Column(name = "start_time")
    private LocalDateTime startTime;

    @Column(name = "status")
    private Integer status;

    @Column(name = "create_time")
    private LocalDateTime createTime;

    @Column(name = "complete_time")
    private LocalDateTime completeTime;

    /**
     * 累计答题时长（秒）
     */
    @Column(name = "answer_duration")
    private Integer answerDuration;
}
