/*
 * Carries one user's answer to a question between layers, optionally joined with the question's
 * text, correct answer, difficulty, knowledge point and explanation. fromEntity copies an entity
 * and its linked detail; toEntity copies back only the answer's own fields. The isCorrect flag
 * drives both result helpers.
 */
package com.example.baseserver.dto;

import com.example.baseserver.entity.UserAnswer;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserAnswerDTO {

    private Long answerId;

    private Long userId;

    private Long goalId;

    private Long detailId;

    private String userAnswer;

    private Integer isCorrect; // 0:错误, 1:正确

    private LocalDateTime answerTime;

    private String questionContent;

    private String correctAnswer;

    private String subject;

    private String difficulty;

    private String knowledgePoint;

    private String explanation;

    private String options;
    /**
     * 从实体类转换为DTO
     */
    public static UserAnswerDTO fromEntity(UserAnswer userAnswer) {
        // A null entity yields a null DTO rather than an empty one, so callers must check the
        // result.
        if (userAnswer == null) {
            return null;
        }

        UserAnswerDTOBuilder builder = UserAnswerDTO.builder()
                .answerId(userAnswer.getAnswerId())
                .userId(userAnswer.getUserId())
                .goalId(userAnswer.getGoalId())
                .detailId(userAnswer.getDetailId())
                .userAnswer(userAnswer.getUserAnswer())
                .isCorrect(userAnswer.getIsCorrect())
                .answerTime(userAnswer.getAnswerTime());

        // 如果有关联的题目详情，也一并获取
        if (userAnswer.getGoalDetail() != null) {
            // Question fields stay null when no detail is attached, as with an entity whose detail
            // was never loaded.
            builder.questionContent(userAnswer.getGoalDetail().getQuestion())
                    .correctAnswer(userAnswer.getGoalDetail().getAnswer())
                    .difficulty(userAnswer.getGoalDetail().getDifficulty())
                    .knowledgePoint(userAnswer.getGoalDetail().getKnowledgePoint())
                    .explanation(userAnswer.getGoalDetail().getExplanation());
        }

        return builder.build();
    }

    /**
     * 转换为实体类
     */
    public UserAnswer toEntity() {
        // Question-related fields are not carried back, so a round trip keeps only the answer
        // record itself.
        return UserAnswer.builder()
                .answerId(this.answerId)
                .userId(this.userId)
                .goalId(this.goalId)
                .detailId(this.detailId)
                .userAnswer(this.userAnswer)
                .isCorrect(this.isCorrect)
                .answerTime(this.answerTime)
                .build();
    }

    /**
     * 判断答案是否正确
     */
    public boolean isAnswerCorrect() {
        // The null check comes first because comparing the boxed Integer with 1 unboxes it and
        // would throw on null.
        return isCorrect != null && isCorrect == 1;
    }

    /**
     * 获取答案结果文本描述
     */
    public String getAnswerResultText() {
        // Null means not yet judged; any value other than 1, for example 2, falls through to the
        // wrong-answer text.
        if (isCorrect == null) {
            return "未评判";
        }
        return isCorrect == 1 ? "正确" : "错误";
    }
}
