/*
 * Carries the parameters of a question-generation request as a Lombok data object with a builder
 * and both constructors. Jakarta Bean Validation checks the annotated fields when validation runs.
 * The Swagger schema annotations only document the fields.
 */
package com.example.baseserver.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Coze工作流请求DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Coze工作流请求参数")
public class CozeWorkflowRequest {

    @Schema(description = "用户ID", example = "1")
    @NotNull(message = "用户ID不能为空")
    private Long userId;

    @Schema(description = "学科（可选参数，Coze工作流不使用此字段）", example = "数学", allowableValues = {"数学", "语文", "英语", "物理", "化学", "生物", "历史", "地理", "政治"})
    private String subject;

    /**
     * The allowableValues list is documentation only, so any non-blank string passes validation.
     */
    @Schema(description = "题目难度", example = "困难", allowableValues = {"简单", "中等", "困难"})
    @NotBlank(message = "难度不能为空")
    private String difficulty;

    @Schema(description = "目标类型", example = "选择题", allowableValues = {"选择题", "填空题"})
    @NotBlank(message = "目标类型不能为空")
    private String type;

    @Schema(description = "题目数量", example = "3")
    @NotNull(message = "题目数量不能为空")
    @Min(value = 1, message = "题目数量至少为1")
    @Max(value = 20, message = "题目数量最多为20")
    private Integer totalQuantity;

    @Schema(description = "目标描述/知识点", example = "万有引力")
    @NotBlank(message = "目标描述不能为空")
    private String knowledgePoint;

    @Schema(description = "目标ID（可选，用于关联已创建的目标）")
    private Long goalId;
}
