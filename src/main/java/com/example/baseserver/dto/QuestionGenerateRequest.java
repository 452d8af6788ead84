/*
 * Carries the parameters for generating questions toward a goal through plain getters and setters,
 * and Bean Validation checks its constraints when the object is validated. The implicit
 * no-argument constructor lets a binder create the object before filling the fields.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class QuestionGenerateRequest {

    @NotNull(message = "目标ID不能为空")
    private Long goalId;

    /**
     * Subject, knowledge point and goal content carry no constraints and may be null.
     */
    private String subject;

    /**
     * NotNull, unlike the NotBlank on difficulty, lets an empty or whitespace-only string through.
     */
    @NotNull(message = "题目类型不能为空")
    private String contentType;

    @NotBlank(message = "难度不能为空")
    private String difficulty;

    /**
     * There is no NotNull here, so a missing count passes; a count that is present must be 1 or
     * more.
     */
    @Min(value = 1, message = "题目数量必须大于0")
    private Integer questionCount;

    private String knowledgePoint;

    private String goalContent;

    public Long getGoalId() {
        return goalId;
    }

    public void setGoalId(Long goalId) {
        this.goalId = goalId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public Integer getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(Integer questionCount) {
        this.questionCount = questionCount;
    }

    public String getKnowledgePoint() {
        return knowledgePoint;
    }

    public void setKnowledgePoint(String knowledgePoint) {
        this.knowledgePoint = knowledgePoint;
    }

    public String getGoalContent() {
        return goalContent;
    }

    public void setGoalContent(String goalContent) {
        this.goalContent = goalContent;
    }
}
