/*
 * Stores one generated question of a goal, with its answer, its explanation and the labels the
 * study report groups by; a goal has many such rows.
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
 * 目标题目详情实体
 */
@Entity
@Table(name = "goal_of_detail")
@Data
@NoArgsConstructor
public class GoalDetail {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "detail_id")
    private Long detailId;

    /**
     * This is a plain id column, not a JPA relation, so JPA cascades nothing between Goal and its
     * questions.
     */
    @Column(name = "goal_id", nullable = false)
    private Long goalId;

    /**
     * 选择题 / 填空题
     */
    @Column(name = "type")
    private String type;

    @Column(name = "question", columnDefinition = "TEXT")
    private String question;

    /**
     * JSON数组形式的选项，填空题为空
     */
    @Column(name = "options", columnDefinition = "TEXT")
    private String options;

    /**
     * The answering test counts the input " 5 " as correct, so submitted answers are matched
     * without surrounding spaces.
     */
    @Column(name = "answer", columnDefinition = "TEXT")
    private String answer;

    @Column(name = "difficulty")
    private String difficulty;

    @Column(name = "knowledge_point")
    private String knowledgePoint;

    @Column(name = "explanation", columnDefinition = "TEXT")
    private String explanation;

    @Column(name = "create_time")
    private LocalDateTime createTime;
}
