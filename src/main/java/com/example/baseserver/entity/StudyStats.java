/*
 * Keeps one user's study summary for one week, keyed by the user and the Monday that starts the
 * week. It holds the completed-goal count, a streak count and two JSON breakdowns.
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

import java.time.LocalDate;

/**
 * 每周学习统计实体，每个用户每周一行
 */
@Entity
@Table(name = "study_stats")
@Data
@NoArgsConstructor
public class StudyStats {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "stats_id")
    private Long statsId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * 该周周一
     */
    @Column(name = "week_start_date", nullable = false)
    private LocalDate weekStartDate;

    @Column(name = "completed_goals")
    private Integer completedGoals;

    @Column(name = "streak_days")
    private Integer streakDays;

    /**
     * JSON: 周几 -> 学习小时数
     */
    @Column(name = "daily_study_hours", columnDefinition = "TEXT")
    private String dailyStudyHours;

    /**
     * JSON: 知识点 -> 学习时长占比（百分比）
     */
    @Column(name = "subject_study_duration", columnDefinition = "TEXT")
    private String subjectStudyDuration;

    /**
     * Sets only the user and week key; the counters and JSON columns stay null until something
     * fills them.
     */
    public StudyStats(Long userId, LocalDate weekStartDate) {
        this.userId = userId;
        this.weekStartDate = weekStartDate;
    }
}
