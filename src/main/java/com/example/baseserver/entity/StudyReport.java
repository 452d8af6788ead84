/*
 * Records the outcome of a finished goal for a user: accuracy as a percentage with two decimals,
 * total time, question count, and per-knowledge-point and per-difficulty tallies as JSON text.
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

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 学习报告实体
 */
@Entity
@Table(name = "study_report")
@Data
@NoArgsConstructor
public class StudyReport {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "report_id")
    private Long reportId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * The tests read the latest report for a goal; after a re-answer it shows accuracy raised from
     * 50 to 100.
     */
    @Column(name = "goal_id", nullable = false)
    private Long goalId;

    /**
     * 正确率（百分比）
     */
    @Column(name = "accuracy", precision = 5, scale = 2)
    private BigDecimal accuracy;

    /**
     * 总用时（秒）
     */
    @Column(name = "total_duration")
    private Integer totalDuration;

    @Column(name = "total_quantity")
    private Integer totalQuantity;

    @Column(name = "knowledge_analysis", columnDefinition = "TEXT")
    private String knowledgeAnalysis;

    /**
     * Holds counts per difficulty label; for example, three 简单 questions give {"简单":3}.
     */
    @Column(name = "difficulty_analysis", columnDefinition = "TEXT")
    private String difficultyAnalysis;

    @Column(name = "generate_time")
    private LocalDateTime generateTime;
}
