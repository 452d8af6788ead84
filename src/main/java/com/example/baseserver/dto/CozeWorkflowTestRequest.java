/*
 * Carries the inputs for a test run of a Coze question-generation workflow. Lombok @Data supplies
 * the accessors, Bean Validation checks the constraints when the request is validated, and the
 * Schema annotations only document the fields.
 */
package com.example.baseserver.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Coze工作流测试请求
 */
@Data
@Schema(description = "Coze工作流测试请求")
public class CozeWorkflowTestRequest {
    
    @NotNull(message = "用户ID不能为空")
    @Schema(description = "用户ID", example = "1")
    private Long userId;
    
    @NotBlank(message = "难度不能为空")
    @Schema(description = "题目难度", example = "中等", allowableValues = {"简单", "中等", "困难"})
    private String difficulty;
    
    @NotBlank(message = "题目类型不能为空")
    @Schema(description = "题目类型", example = "选择题", allowableValues = {"选择题", "填空题", "判断题", "简答题"})
    private String type;
    
    /**
     * NotNull rejects null, which Min and Max alone would accept; a value of 0 or 21 then fails,
     * while 1 through 20 passes.
     */
    @NotNull(message = "题目数量不能为空")
    @Min(value = 1, message = "题目数量至少为1")
    @Max(value = 20, message = "题目数量最多为20")
    @Schema(description = "题目总数量", example = "5", minimum = "1", maximum = "20")
    private Integer totalQuantity;
    
    @NotBlank(message = "知识点不能为空")
    @Schema(description = "知识点", example = "数学-代数")
    private String knowledgePoint;
    
    /**
     * Unlike the other fields it has no constraint, so it may be null.
     */
    @Schema(description = "目标ID", example = "1")
    private Long goalId;
}
