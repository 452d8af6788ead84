/*
 * Holds the result of a question-generation call: a success flag, a message, timing and a debug
 * link, plus a list of nested GeneratedQuestion records. Each record describes one question with
 * its options, answer, explanation and classification fields. There are no validation annotations,
 * so any field may be left null by the builder or the no-argument constructor.
 */
package com.example.baseserver.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Coze工作流响应结果DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Coze工作流响应结果")
public class CozeWorkflowResponse {

    /**
     * This is a boxed Boolean, so besides true and false it may be null when never set.
     */
    @Schema(description = "是否成功", example = "true")
    private Boolean success;

    @Schema(description = "响应消息", example = "题目生成成功")
    private String message;

    @Schema(description = "生成的题目列表")
    private List<GeneratedQuestion> questions;

    @Schema(description = "调试链接")
    private String debugUrl;

    @Schema(description = "执行耗时（毫秒）")
    private Long executionTime;

    /**
     * 生成的题目信息
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Schema(description = "生成的题目信息")
    public static class GeneratedQuestion {
        
        @Schema(description = "题目内容", example = "两颗质量分别为m1和m2的星球组成双星系统...")
        private String question;

        /**
         * This is a plain list with no size rule, and the schema ties it to choice questions.
         */
        @Schema(description = "选项列表（选择题时使用）")
        private List<String> options;

        @Schema(description = "正确答案", example = "D")
        private String answer;

        @Schema(description = "题目解析")
        private String explanation;

        @Schema(description = "知识点", example = "双星系统中万有引力提供向心力")
        private String knowledgePoint;

        @Schema(description = "题目类型", example = "选择题")
        private String type;

        @Schema(description = "难度", example = "困难")
        private String difficulty;

        @Schema(description = "学习科目", example = "数学")
        private String subject;
    }
}
