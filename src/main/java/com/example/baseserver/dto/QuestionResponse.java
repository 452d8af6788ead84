/*
 * Client view of one goal question; options arrive here as a list, while GoalDetail keeps them as
 * one JSON text column.
 */
package com.example.baseserver.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 题目响应DTO
 */
@Data
@NoArgsConstructor
public class QuestionResponse {

    private Long detailId;

    private Long goalId;

    private String content;

    /**
     * 选择题的选项，填空题为空
     */
    private List<String> options;

    private String answer;

    private String difficulty;

    private String knowledgePoint;

    /**
     * 选择题 / 填空题
     */
    private String contentType;

    private String explanation;
}
