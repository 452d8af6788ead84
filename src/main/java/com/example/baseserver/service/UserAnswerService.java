/*
 * Records a user's answers to goal questions, grades them and keeps each goal's progress up to
 * date. submitAnswer validates the request and replaces any earlier answer by the same user to the
 * same question. It grades the new answer with a trimmed, case-insensitive comparison, saves it,
 * then calls updateGoalCompletionStatus. That method recounts distinct answered questions, adds
 * the answer duration to the goal and moves its status from 0 to 1 or to 2, and reaching 2 also
 * calls the lazily injected report and achievement services. The read methods map answer rows to
 * DTOs, and the statistics methods combine repository counts with durations accumulated on goals.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.AnswerStatisticsDTO;
import com.example.baseserver.dto.SubmitAnswerRequest;
import com.example.baseserver.dto.UserAnswerDTO;
import com.example.baseserver.entity.Achievement;
import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.entity.UserAnswer;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.UserAnswerRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户答题服务类
 * 
 * 使用 Lombok @RequiredArgsConstructor 简化依赖注入
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserAnswerService {

    private final UserAnswerRepository userAnswerRepository;
    private final GoalDetailRepository goalDetailRepository;
    private final GoalRepository goalRepository;
    
    @Autowired
    @Lazy
    private StudyReportService studyReportService;
    
    @Autowired
    @Lazy
    private AchievementService achievementService;

    /**
     * 提交答案
     */
    @Transactional
    public UserAnswerDTO submitAnswer(SubmitAnswerRequest request) {
        log.info("🔍 用户[{}]提交答案，目标[{}]，题目[{}]，用户答案[{}]", 
            request.getUserId(), request.getGoalId(), request.getDetailId(), request.getUserAnswer());
        
        // Any exception from the steps below is logged and rethrown unchanged, so with
        // @Transactional a runtime exception such as a failed validation or a missing question
        // rolls back the whole submission, including the delete of earlier answers.
        try {
            // 验证请求参数
            if (request.getUserId() == null) {
                log.error("❌ 参数验证失败：用户ID不能为空");
                throw new IllegalArgumentException("用户ID不能为空");
            }
            if (request.getGoalId() == null) {
                log.error("❌ 参数验证失败：目标ID不能为空");
                throw new IllegalArgumentException("目标ID不能为空");
            }
            if (request.getDetailId() == null) {
                log.error("❌ 参数验证失败：题目ID不能为空");
                throw new IllegalArgumentException("题目ID不能为空");
            }
            log.info("✅ 参数验证通过");
            
            // 获取题目信息
            log.info("🔍 查询题目详情，题目ID: {}", request.getDetailId());
            GoalDetail goalDetail = goalDetailRepository.findById(request.getDetailId())
                    .orElseThrow(() -> {
                        log.error("❌ 题目不存在，题目ID: {}", request.getDetailId());
                        return new IllegalArgumentException("题目不存在，题目ID: " + request.getDetailId());
                    });
            
            log.info("✅ 题目详情查询成功，题目内容: {}, 正确答案: {}", 
                goalDetail.getQuestion(), goalDetail.getAnswer());
            
            // 删除该用户对该题目的历史答题记录
            log.info("🔍 查询用户[{}]对题目[{}]的历史答题记录", request.getUserId(), request.getDetailId());
            // Deleting earlier answers before saving keeps at most one row per user and question,
            // so counts and accuracy reflect only the latest attempt; two wrong tries followed by
            // a right one leave a single correct row.
            List<UserAnswer> existingAnswers = userAnswerRepository.findByUserIdAndDetailId(
                request.getUserId(), request.getDetailId());
            if (!existingAnswers.isEmpty()) {
                log.info("🗑️ 删除用户[{}]对题目[{}]的{}条历史答题记录", 
                    request.getUserId(), request.getDetailId(), existingAnswers.size());
                userAnswerRepository.deleteByUserIdAndDetailId(request.getUserId(), request.getDetailId());
                log.info("✅ 历史答题记录删除成功");
            } else {
                log.info("ℹ️ 用户[{}]对题目[{}]无历史答题记录", request.getUserId(), request.getDetailId());
            }
            
            // 判断答案是否正确
            log.info("🔍 判断答案是否正确，用户答案: [{}], 正确答案: [{}]", 
                request.getUserAnswer(), goalDetail.getAnswer());
            
            boolean isCorrect = checkAnswer(request.getUserAnswer(), goalDetail.getAnswer());
            log.info("✅ 答案判断完成，结果: {}", isCorrect ? "正确" : "错误");
            
            // 创建答题记录
            log.info("🔍 创建答题记录");
            // The correctness flag is stored as an integer, 1 for correct and 0 for wrong, and
            // answerTime is the server clock at submission.
            UserAnswer userAnswer = UserAnswer.builder()
                    .userId(request.getUserId())
                    .goalId(request.getGoalId())
                    .detailId(request.getDetailId())
                    .userAnswer(request.getUserAnswer())
                    .isCorrect(isCorrect ? 1 : 0)
                    .answerTime(LocalDateTime.now())
                    .build();
            
            // 保存答题记录
            log.info("💾 保存答题记录到数据库");
            UserAnswer savedAnswer = userAnswerRepository.save(userAnswer);
            log.info("✅ 答题记录保存成功，记录ID[{}]，答案{}", 
                savedAnswer.getAnswerId(), isCorrect ? "正确" : "错误");
            
            // 更新目标完成状态
            try {
                log.info("🔍 更新目标完成状态，目标ID: {}, 用户ID: {}", request.getGoalId(), request.getUserId());
                // This is a call on this object rather than through the Spring proxy, so its own
                // @Transactional starts nothing new and it runs inside submitAnswer's transaction;
                // it also catches its own exceptions, so a failed goal update never fails the
                // submission.
                updateGoalCompletionStatus(request.getGoalId(), request.getUserId(), request.getAnswerDuration());
                log.info("✅ 目标完成状态更新成功");
            } catch (Exception e) {
                log.error("❌ 更新目标完成状态失败，但答题记录已保存: {}", e.getMessage(), e);
                // 不抛出异常，让答题记录保存成功，但记录错误日志
            }
            
            log.info("✅ 答题提交流程完成，返回结果");
            // 转换为DTO并返回
            return UserAnswerDTO.fromEntity(savedAnswer);
            
        } catch (Exception e) {
            log.error("❌ 答题提交过程中发生异常: {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 判断答案是否正确
     */
    private boolean checkAnswer(String userAnswer, String correctAnswer) {
        // A null on either side counts as wrong instead of throwing, so a question with no stored
        // answer can never be graded correct.
        if (userAnswer == null || correctAnswer == null) {
            return false;
        }
        
        // 去除空格并转换为小写进行比较
        String normalizedUserAnswer = userAnswer.trim().toLowerCase();
        String normalizedCorrectAnswer = correctAnswer.trim().toLowerCase();
        
        return normalizedUserAnswer.equals(normalizedCorrectAnswer);
    }

    /**
     * 根据用户ID和目标ID获取答题记录
     */
    public List<UserAnswerDTO> getUserAnswersByGoal(Long userId, Long goalId) {
        // Each answer row triggers its own question lookup, so n answers cost n extra findById
        // calls.
        List<UserAnswer> answers = userAnswerRepository.findByUserIdAndGoalId(userId, goalId);
        return answers.stream()
                .map(answer -> {
                    UserAnswerDTO dto = UserAnswerDTO.fromEntity(answer);
                    
                    // 填充题目详情信息
                    try {
                        // A missing question leaves the detail fields of the DTO unset rather than
                        // dropping the answer, and a lookup error is only logged, so the DTO is
                        // still returned.
                        GoalDetail goalDetail = goalDetailRepository.findById(answer.getDetailId()).orElse(null);
                        if (goalDetail != null) {
                            dto.setQuestionContent(goalDetail.getQuestion()); // 题目内容
                            dto.setCorrectAnswer(goalDetail.getAnswer()); // 正确答案
                            dto.setDifficulty(goalDetail.getDifficulty()); // 难度等级
                            dto.setKnowledgePoint(goalDetail.getKnowledgePoint()); // 知识点
                            dto.setExplanation(goalDetail.getExplanation()); // 解析
                            dto.setOptions(goalDetail.getOptions()); // 选项
                        }
                    } catch (Exception e) {
                        log.warn("获取题目详情失败，题目ID: {}, 错误: {}", answer.getDetailId(), e.getMessage());
                    }
                    
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * 根据用户ID获取所有答题记录
     */
    public List<UserAnswerDTO> getUserAnswers(Long userId) {
        List<UserAnswer> answers = userAnswerRepository.findByUserId(userId);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 获取用户最近的答题记录
     */
    public List<UserAnswerDTO> getRecentAnswers(Long userId, int limit) {
        List<UserAnswer> answers = userAnswerRepository.findRecentAnswersByUser(userId, limit);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 获取用户答题统计信息
     */
    public AnswerStatisticsDTO getUserStatistics(Long userId) {
        log.info("获取用户[{}]的答题统计信息", userId);
        
        // 获取基础统计
        long totalAnswers = userAnswerRepository.countTotalAnswersByUser(userId);
        // Incorrect answers are derived below as total minus correct.
        long correctAnswers = userAnswerRepository.countCorrectAnswersByUser(userId);
        // A null accuracy from the repository is reported as 0.0 in the result.
        Double accuracy = userAnswerRepository.calculateOverallAccuracyByUser(userId);
        // Only the last ten answers are attached to the overall statistics.
        List<UserAnswerDTO> recentAnswers = getRecentAnswers(userId, 10);
        
        // 答题时间取自各目标累计的答题时长（秒）
        long totalTime = goalRepository.findByUserId(userId).stream()
                .mapToLong(goal -> goal.getAnswerDuration() != null ? goal.getAnswerDuration() : 0)
                .sum();
        // Time is summed over all of the user's goals, with null durations counted as 0, then
        // divided by the answer count; goals holding 120 and 60 seconds with 9 answers give 20.0,
        // and zero answers give 0.0 instead of dividing by zero.
        double avgTime = totalAnswers > 0 ? (double) totalTime / totalAnswers : 0.0;
        
        return AnswerStatisticsDTO.builder()
                .userId(userId)
                .totalAnswers(totalAnswers)
                .correctAnswers(correctAnswers)
                .incorrectAnswers(totalAnswers - correctAnswers)
                .accuracy(accuracy != null ? accuracy : 0.0)
                .averageTime(avgTime)
                .totalTime(totalTime)
                .recentAnswers(recentAnswers)
                .build();
    }

    /**
     * 获取用户在特定目标下的答题统计信息
     */
    public AnswerStatisticsDTO getUserStatisticsByGoal(Long userId, Long goalId) {
        log.info("获取用户[{}]在目标[{}]下的答题统计信息", userId, goalId);
        
        // 获取基础统计
        long totalAnswers = userAnswerRepository.countTotalAnswersByUserAndGoal(userId, goalId);
        long correctAnswers = userAnswerRepository.countCorrectAnswersByUserAndGoal(userId, goalId);
        Double accuracy = userAnswerRepository.calculateAccuracyByUserAndGoal(userId, goalId);
        // Unlike the overall statistics, every answer under the goal, with its question details
        // filled in, is returned as recentAnswers.
        List<UserAnswerDTO> goalAnswers = getUserAnswersByGoal(userId, goalId);
        
        // 答题时间取自目标累计的答题时长（秒）
        long totalTime = goalRepository.findById(goalId).map(Goal::getAnswerDuration).orElse(0);
        // Optional.map turns a null duration into an empty Optional, so both a missing goal and a
        // goal with no recorded time give totalTime 0; 300 seconds over 12 answers averages 25.0.
        double avgTime = totalAnswers > 0 ? (double) totalTime / totalAnswers : 0.0;
        
        return AnswerStatisticsDTO.builder()
                .userId(userId)
                .goalId(goalId)
                .totalAnswers(totalAnswers)
                .correctAnswers(correctAnswers)
                .incorrectAnswers(totalAnswers - correctAnswers)
                .accuracy(accuracy != null ? accuracy : 0.0)
                .averageTime(avgTime)
                .totalTime(totalTime)
                .recentAnswers(goalAnswers)
                .build();
    }

    /**
     * 获取用户在指定时间范围内的答题记录
     */
    public List<UserAnswerDTO> getUserAnswersByDateRange(Long userId, LocalDate startDate, LocalDate endDate) {
        // Both dates must be non-null; the range runs from midnight of the start day to 23:59:59
        // of the end day, so passing the same date twice selects that one day.
        LocalDateTime startTime = startDate.atStartOfDay();
        LocalDateTime endTime = endDate.atTime(23, 59, 59);
        
        List<UserAnswer> answers = userAnswerRepository.findByUserIdAndAnswerTimeBetween(userId, startTime, endTime);
        return answers.stream()
                .map(UserAnswerDTO::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * 删除用户的所有答题记录
     */
    @Transactional
    public void deleteUserAnswers(Long userId) {
        log.info("删除用户[{}]的所有答题记录", userId);
        // Only answer rows are removed; goal fields such as completedQuantity and status are not
        // recalculated here.
        userAnswerRepository.deleteByUserId(userId);
    }

    /**
     * 删除目标的所有答题记录
     */
    @Transactional
    public void deleteGoalAnswers(Long goalId) {
        log.info("删除目标[{}]的所有答题记录", goalId);
        userAnswerRepository.deleteByGoalId(goalId);
    }

    /**
     * 获取答题记录详情
     */
    public UserAnswerDTO getAnswerDetail(Long answerId) {
        // A missing id throws a plain RuntimeException rather than IllegalArgumentException.
        UserAnswer answer = userAnswerRepository.findById(answerId)
                .orElseThrow(() -> new RuntimeException("答题记录不存在"));
        return UserAnswerDTO.fromEntity(answer);
    }

    /**
     * 更新目标完成状态
     */
    @Transactional
    public void updateGoalCompletionStatus(Long goalId, Long userId, Integer answerDuration) {
        // Every exception, including a missing goal, is caught and logged at the end, so callers
        // never see a failure from this method and the goal is then left unsaved.
        try {
            log.info("🔍 开始更新目标完成状态 - goalId: {}, userId: {}, answerDuration: {}", goalId, userId, answerDuration);
            
            // 获取目标信息
            Goal goal = goalRepository.findById(goalId)
                    .orElseThrow(() -> {
                        log.error("❌ 目标不存在，目标ID: {}", goalId);
                        return new IllegalArgumentException("目标不存在，目标ID: " + goalId);
                    });
            
            log.info("✅ 目标信息获取成功 - 目标名称: {}, 当前状态: {}", goal.getKnowledgePoint(), goal.getStatus());
            
            // 获取目标下的所有题目
            List<GoalDetail> allQuestions = goalDetailRepository.findByGoalId(goalId);
            log.info("📊 目标[{}]下共有{}道题目", goalId, allQuestions.size());
            
            // 获取用户在该目标下的所有答题记录
            List<UserAnswer> userAnswers = userAnswerRepository.findByUserIdAndGoalId(userId, goalId);
            log.info("📊 用户[{}]在目标[{}]下共有{}条答题记录", userId, goalId, userAnswers.size());
            
            // 计算已完成的题目数量（去重）
            Set<Long> answeredQuestionIds = userAnswers.stream()
                    .map(UserAnswer::getDetailId)
                    .collect(Collectors.toSet());
            
            // Progress compares distinct answered question ids with the goal's question count, so
            // repeat answers to one question count once; 4 questions with answers on ids 11, 11
            // and 12 give 2 answered.
            int totalQuestions = allQuestions.size();
            int answeredQuestions = answeredQuestionIds.size();
            
            log.info("📊 目标[{}]进度检查：总题目数[{}]，已答题目数[{}]", goalId, totalQuestions, answeredQuestions);
            
            // 更新目标的完成数量
            goal.setCompletedQuantity(answeredQuestions);
            
            // 累加答题时长
            if (answerDuration != null && answerDuration > 0) {
                // Only positive durations are added, and a null stored total starts from 0, so a
                // goal with no time that receives 45 seconds ends at 45.
                Integer currentDuration = goal.getAnswerDuration() != null ? goal.getAnswerDuration() : 0;
                goal.setAnswerDuration(currentDuration + answerDuration);
                log.info("⏱️ 目标[{}]累加答题时长[{}]秒，总时长[{}]秒", goalId, answerDuration, goal.getAnswerDuration());
            }
            
            // A goal with no questions never completes. Because the test is >=, resubmitting any
            // answer on an already complete goal takes this branch again, refreshing completeTime
            // and rerunning report generation and the achievement check.
            if (answeredQuestions >= totalQuestions && totalQuestions > 0) {
                // 完成该目标的所有题目后，将状态改为已完成
                goal.setStatus(2); // 2表示已完成
                goal.setCompleteTime(LocalDateTime.now());
                log.info("🎉 目标[{}]已完成所有题目，状态更新为已完成", goalId);
                
                // 自动生成学习报告
                try {
                    log.info("📝 开始生成学习报告 - 用户[{}], 目标[{}]", userId, goalId);
                    // The report and achievement calls each have their own catch, so either can
                    // fail without blocking the other or the save of the goal below.
                    studyReportService.generateStudyReport(userId, goalId);
                    log.info("✅ 目标[{}]学习报告生成成功", goalId);
                } catch (Exception e) {
                    // 生成报告失败不影响目标完成状态更新
                    log.error("❌ 生成学习报告失败 - 用户[{}], 目标[{}]: {}", userId, goalId, e.getMessage(), e);
                }
                
                // 检查是否达成新的成就
                try {
                    log.info("🏆 开始检查成就 - 用户[{}], 目标[{}]", userId, goalId);
                    // The goal passed here already carries status 2 and the new completedQuantity,
                    // but it has not yet been saved.
                    List<Achievement> newAchievements = achievementService.checkAchievementsOnGoalCompletion(userId, goal);
                    if (!newAchievements.isEmpty()) {
                        log.info("🎊 用户 {} 完成目标 {} 后获得了 {} 个新成就", userId, goalId, newAchievements.size());
                    } else {
                        log.info("ℹ️ 用户 {} 完成目标 {} 后未获得新成就", userId, goalId);
                    }
                } catch (Exception e) {
                    // 成就检查失败不影响目标完成状态更新
                    log.error("❌ 检查成就时发生错误 - 用户[{}], 目标[{}]: {}", userId, goalId, e.getMessage(), e);
                }
            } else if (answeredQuestions > 0 && goal.getStatus() == 0) {
                // 如果有答题记录但状态还是未开始，更新为进行中
                goal.setStatus(1); // 1表示进行中
                // Only a goal still at status 0 moves to 1; a goal at 1 or 2 keeps its status, and
                // an existing start time is never overwritten.
                if (goal.getStartTime() == null) {
                    goal.setStartTime(LocalDateTime.now());
                }
                log.info("🚀 目标[{}]开始答题，状态更新为进行中", goalId);
            }
            
            log.info("💾 保存目标状态更新 - 目标[{}]", goalId);
            // The save runs after every branch, so completedQuantity and the added duration are
            // stored even when the status does not change.
            goalRepository.save(goal);
            log.info("✅ 目标完成状态更新成功 - 目标[{}]", goalId);
            
        } catch (Exception e) {
            log.error("❌ 更新目标完成状态失败 - goalId: {}, userId: {}, error: {}", 
                goalId, userId, e.getMessage(), e);
            // 不抛出异常，让答题记录保存成功
        }
    }
}
