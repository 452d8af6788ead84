/*
 * Holds one user's answer statistics for a learning goal, including counts, times, per-category
 * maps and recent answers, with Lombok generating accessors, the builder and the constructors.
 * Three derived getters turn the accuracy field into an error rate, a grade label and a study
 * hint. The study hint also reads totalAnswers. None of the three looks at the other counts, so
 * they follow whatever accuracy was set.
 */
package com.example.baseserver.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 答题统计数据传输对象。
 *
 * @summary 答题统计数据传输对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AnswerStatisticsDTO {

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 学习目标 ID
     */
    private Long goalId;

    /**
     * 总答题数
     */
    private Long totalAnswers;

    /**
     * 正确答题数
     */
    private Long correctAnswers;

    /**
     * 错误答题数
     */
    private Long incorrectAnswers;

    /**
     * 正确率
     */
    private Double accuracy;

    /**
     * 平均答题时间
     */
    private Double averageTime;

    /**
     * 总答题时间
     */
    private Long totalTime;

    /**
     * 按学科统计答题数
     */
    private Map<String, Long> subjectStatistics;

    /**
     * 按难度统计答题数
     */
    private Map<String, Long> difficultyStatistics;

    /**
     * 按知识点统计正确率
     */
    private Map<String, Double> knowledgePointAccuracy;

    /**
     * 最近答题记录
     */
    private List<UserAnswerDTO> recentAnswers;

    /**
     * 每日答题趋势
     */
    private Map<String, Long> dailyAnswerTrend;

    /**
     * 正确率趋势
     */
    private Map<String, Double> dailyAccuracyTrend;

    /**
     * 计算错误率。
     *
     * @return 错误率，如果正确率为空则返回null
     */
    public Double getErrorRate() {
        // With no accuracy there is nothing to subtract from, so null is passed on rather than a
        // made-up rate.
        if (accuracy == null) {
            return null;
        }
        // Accuracy is treated as a percentage, so 85.0 gives an error rate of 15.0.
        return 100.0 - accuracy;
    }

    /**
     * 获取正确率等级。
     *
     * @return 正确率等级描述
     */
    public String getAccuracyLevel() {
        if (accuracy == null) {
            return "暂无数据";
        }
        // Thresholds are checked from highest down, so each band includes its lower bound: 89.9
        // fails this check and reads as the 80 band.
        if (accuracy >= 90) {
            return "优秀";
        }
        if (accuracy >= 80) {
            return "良好";
        }
        if (accuracy >= 70) {
            return "中等";
        }
        if (accuracy >= 60) {
            return "及格";
        }
        return "需要加强";
    }

    /**
     * 获取学习建议。
     *
     * @return 学习建议
     */
    public String getStudySuggestion() {
        // No accuracy or zero answers means no history yet, so the starter message comes before
        // any band is checked.
        if (accuracy == null || totalAnswers == 0) {
            return "开始你的学习之旅吧！";
        }
        // These bands match the level getter, so 65 falls to the 60 band and returns the
        // basic-knowledge hint.
        if (accuracy >= 90) {
            return "表现优秀！继续保持这种学习状态。";
        }
        if (accuracy >= 80) {
            return "学习效果良好，可以尝试挑战更高难度的题目。";
        }
        if (accuracy >= 70) {
            return "基础掌握不错，建议多练习薄弱知识点。";
        }
        if (accuracy >= 60) {
            return "需要加强基础知识的学习和练习。";
        }
        return "建议重新学习基础知识，多做练习题巩固。";
    }
}
