/*
 * Tracks per-user achievement rows and unlocks them when a goal is completed. Each user gets one
 * row per achievement type. createMissingAchievements creates these rows before any read or check,
 * because every check skips a type whose row is absent. checkAchievementsOnGoalCompletion then
 * runs a fixed series of private checks. Each check reads counts or answers from the goal and
 * answer repositories, writes progress back through the achievement repository, and returns only
 * the rows that went from not achieved to achieved in this call. Rows already marked achieved are
 * never touched again, so their progress and date stay as first recorded.
 */
package com.example.baseserver.service;

import com.example.baseserver.entity.Achievement;
import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.StudyStats;
import com.example.baseserver.entity.UserAnswer;
import com.example.baseserver.enums.AchievementType;
import com.example.baseserver.repository.AchievementRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.UserAnswerRepository;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 成就服务类
 */
@Service
public class AchievementService {

    private static final Logger log = LoggerFactory.getLogger(AchievementService.class);
    @Autowired
    private AchievementRepository achievementRepository;

    @Autowired
    private GoalRepository goalRepository;

    @Autowired
    private UserAnswerRepository userAnswerRepository;

    /**
     * Used only by the streak check, to read the current streak day count.
     */
    @Autowired
    private StudyStatsService studyStatsService;

    /**
     * 获取用户所有成就
     */
    public List<Achievement> getUserAchievements(Long userId) {
        // Missing rows are created first, so every achievement type appears in the returned list,
        // newest row first, even for a user who has never completed a goal.
        createMissingAchievements(userId);
        return achievementRepository.findByUserIdOrderByCreateTimeDesc(userId);
    }

    /**
     * 检查并更新用户成就进度（在目标完成时调用）
     */
    @Transactional(noRollbackFor = Exception.class)
    public List<Achievement> checkAchievementsOnGoalCompletion(Long userId, Goal completedGoal) {
        // Because noRollbackFor covers Exception, an exception escaping this method does not roll
        // back the saves made by earlier checks in this call. completedGoal must be non-null,
        // since its knowledge point is read directly below.
        log.info("检查用户 {} 完成目标后的成就进度", userId);

        List<Achievement> newlyAchieved = new ArrayList<>();
        // The rows must exist before the checks run; otherwise each check finds an empty Optional
        // and quietly awards nothing.
        createMissingAchievements(userId);

        // 1. 检查首次目标成就
        newlyAchieved.addAll(checkFirstGoalAchievement(userId));

        // 2. 检查目标完成数量成就
        newlyAchieved.addAll(checkGoalCountAchievements(userId));

        // 3. 检查学科专精成就
        newlyAchieved.addAll(checkSubjectExpertAchievements(userId, completedGoal.getKnowledgePoint()));

        // 4. 检查时间相关成就
        newlyAchieved.addAll(checkTimeBasedAchievements(userId, completedGoal));

        // 5. 检查正确率成就
        newlyAchieved.addAll(checkAccuracyAchievements(userId, completedGoal));

        // 6. 检查连续学习成就
        newlyAchieved.addAll(checkStreakAchievements(userId));

        // 7. 检查学习时长成就
        newlyAchieved.addAll(checkStudyTimeAchievements(userId));

        // 8. 检查完美主义者成就
        newlyAchieved.addAll(checkPerfectionistAchievement(userId));
        // 9. 检查爆发模式成就
        newlyAchieved.addAll(checkBurstModeAchievement(userId));

        // 10. 检查多领域成就
        newlyAchieved.addAll(checkSubjectExplorerAchievements(userId));

        // 11. 检查稳定节奏成就
        newlyAchieved.addAll(checkSteadyPaceAchievement(userId));

        // The list holds only rows newly achieved during this call, in check order. An empty list
        // means nothing was unlocked, not that nothing was saved, since progress values are still
        // written for tiers not yet reached.
        return newlyAchieved;
    }

    /**
     * 为用户补齐缺少的成就记录：每种成就类型一行，进度0，未获得
     */
    private void createMissingAchievements(Long userId) {
        // Compares by type code: a type whose code already appears in any of the user's rows is
        // skipped, so repeated calls add nothing. When nothing is missing, saveAll receives an
        // empty list.
        Set<String> existingTypes = achievementRepository.findByUserIdOrderByCreateTimeDesc(userId).stream()
                .map(Achievement::getAchievementType)
                .collect(Collectors.toSet());
        achievementRepository.saveAll(Arrays.stream(AchievementType.values())
                .filter(type -> !existingTypes.contains(type.getCode()))
                .map(type -> new Achievement(userId, type))
                .collect(Collectors.toList()));
    }

    /**
     * 检查首次目标成就
     */
    private List<Achievement> checkFirstGoalAchievement(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        Optional<Achievement> firstGoalAchievement = achievementRepository.findByUserIdAndAchievementType(
                userId, AchievementType.FIRST_GOAL.getCode());

        // Awarded on the first completion check for a user, without looking at the goal count.
        // Progress is set to 1 and the row is saved once, so later calls fall through with an
        // empty list.
        if (firstGoalAchievement.isPresent() && firstGoalAchievement.get().getIsAchieved() == 0) {
            Achievement achievement = firstGoalAchievement.get();
            achievement.setCurrentProgress(1);
            achievement.setIsAchieved(1);
            achievement.setAchieveDate(LocalDateTime.now());

            achievementRepository.save(achievement);
            achieved.add(achievement);
            log.info("用户 {} 获得成就: {}", userId, achievement.getAchievementName());
        }

        return achieved;
    }

    /**
     * 检查目标完成数量成就
     */
    private List<Achievement> checkGoalCountAchievements(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        // 获取已完成目标数量
        Long completedGoalsCount = goalRepository.countByUserIdAndStatus(userId, 2); // 2表示已完成

        // 检查各个目标数量成就
        AchievementType[] goalAchievements = {
                AchievementType.GOALS_3,
                AchievementType.GOALS_5,
                AchievementType.GOALS_10,
                AchievementType.GOALS_25,
                AchievementType.GOALS_50,
                AchievementType.GOALS_100,
                AchievementType.GOALS_500
        };

        // Every unachieved tier gets its progress set to the current completed count and is saved
        // even when its target is not reached. For example, with 7 completed goals, a tier whose
        // target is 10 gets progress 7 and stays unachieved, while a tier with target 5 is awarded
        // in the same pass.
        for (AchievementType type : goalAchievements) {
            Optional<Achievement> achievement = achievementRepository.findByUserIdAndAchievementType(
                    userId, type.getCode());

            if (achievement.isPresent() && achievement.get().getIsAchieved() == 0) {
                Achievement ach = achievement.get();
                ach.setCurrentProgress(completedGoalsCount.intValue());

                if (completedGoalsCount >= type.getTargetValue()) {
                    ach.setIsAchieved(1);
                    ach.setAchieveDate(LocalDateTime.now());
                    achieved.add(ach);
                    log.info("用户 {} 获得成就: {}", userId, ach.getAchievementName());
                }

                achievementRepository.save(ach);
            }
        }

        return achieved;
    }

    /**
     * 检查学科专精成就
     */
    private List<Achievement> checkSubjectExpertAchievements(Long userId, String knowledgePoint) {
        List<Achievement> achieved = new ArrayList<>();

        // A null knowledge point, or one for which getSubjectExpert returns null, ends the check
        // with nothing saved.
        AchievementType expertType = knowledgePoint == null ? null : AchievementType.getSubjectExpert(knowledgePoint);
        if (expertType == null) return achieved;

        Optional<Achievement> achievement = achievementRepository.findByUserIdAndAchievementType(
                userId, expertType.getCode());

        if (achievement.isPresent() && achievement.get().getIsAchieved() == 0) {
            // The count query runs only when the row exists and is still unachieved. It counts
            // only completed goals with this same knowledge point.
            Long knowledgePointGoalsCount = goalRepository.countByUserIdAndKnowledgePointAndStatus(
                    userId, knowledgePoint, 2); // 2表示已完成

            Achievement ach = achievement.get();
            ach.setCurrentProgress(knowledgePointGoalsCount.intValue());

            if (knowledgePointGoalsCount >= expertType.getTargetValue()) {
                ach.setIsAchieved(1);
                ach.setAchieveDate(LocalDateTime.now());
                achieved.add(ach);
                log.info("用户 {} 获得成就: {}", userId, ach.getAchievementName());
            }

            achievementRepository.save(ach);
        }

        return achieved;
    }

    /**
     * 检查时间相关成就
     */
    private List<Achievement> checkTimeBasedAchievements(Long userId, Goal completedGoal) {
        List<Achievement> achieved = new ArrayList<>();

        // Without a completion time, none of the checks below run, including the duration-based
        // ones that do not need the time.
        if (completedGoal.getCompleteTime() == null) return achieved;

        // 早起学习者 - 6-8点完成目标
        LocalTime completeTime = completedGoal.getCompleteTime().toLocalTime();
        // isAfter and isBefore are strict, so a goal completed at exactly 06:00:00 or 08:00:00
        // does not count. The same holds for the 12:00 and 14:00 bounds below.
        if (completeTime.isAfter(LocalTime.of(6, 0)) && completeTime.isBefore(LocalTime.of(8, 0))) {
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.EARLY_BIRD));
        }

        // 夜猫子 - 22-24点完成目标
        if (completeTime.isAfter(LocalTime.of(22, 0))) {
            // Matches only times strictly after 22:00 up to the end of the day; exactly 22:00:00
            // is excluded, and nothing after midnight counts.
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.NIGHT_OWL));
        }

        // 速答能手 - 5分钟内完成目标（300秒）
        if (completedGoal.getAnswerDuration() != null && completedGoal.getAnswerDuration() <= 300) {
            // Duration thresholds overlap and are in seconds. A 50-second goal unlocks both this
            // award and the one-minute award below, and an 8000-second goal unlocks both the
            // two-hour and the one-hour awards.
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.SPEED_RUNNER));
        }
        // 闪电侠 - 1分钟内完成目标（60秒）
        if (completedGoal.getAnswerDuration() != null && completedGoal.getAnswerDuration() <= 60) {
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.QUICK_STARTER));
        }
        // 午餐学习者 - 12-14点完成目标
        if (completeTime.isAfter(LocalTime.of(12, 0)) && completeTime.isBefore(LocalTime.of(14, 0))) {
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.LUNCH_LEARNER));
        }
        // 周末勇士 - 在周末完成目标
        LocalDateTime completeDateTime = completedGoal.getCompleteTime();
        // getValue follows ISO numbering with Monday as 1. The test applies to the completion time
        // as stored, with no time zone conversion.
        if (completeDateTime.getDayOfWeek().getValue() >= 6) { // 6=周六, 7=周日
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.WEEKEND_WARRIOR));
        }
        // 马拉松学习者 - 单次学习超过2小时
        if (completedGoal.getAnswerDuration() != null && completedGoal.getAnswerDuration() >= 7200) { // 7200秒 = 2小时
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.MARATHON_LEARNER));
        }
        // 勤奋学者 - 单次学习超过1小时
        if (completedGoal.getAnswerDuration() != null && completedGoal.getAnswerDuration() >= 3600) { // 3600秒 = 1小时
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.DEDICATION));
        }
        return achieved;
    }

    /**
     * 检查正确率成就
     */
    private List<Achievement> checkAccuracyAchievements(Long userId, Goal completedGoal) {
        List<Achievement> achieved = new ArrayList<>();

        // 检查这次目标的正确率
        List<UserAnswer> answers = userAnswerRepository.findByUserIdAndGoalId(userId, completedGoal.getGoalId());
        // With no recorded answers for this goal, no accuracy award is given, which also avoids
        // dividing by zero.
        if (answers.isEmpty()) return achieved;

        // A null isCorrect is counted as wrong.
        long correctCount = answers.stream()
                .mapToLong(answer -> answer.getIsCorrect() != null && answer.getIsCorrect() == 1 ? 1 : 0)
                .sum();

        // Accuracy is a percentage: 9 correct out of 10 answers gives 90.0.
        double accuracy = (double) correctCount / answers.size() * 100;

        // 检查各个正确率成就
        AchievementType[] accuracyAchievements = {
                AchievementType.ACCURACY_80,
                AchievementType.ACCURACY_90,
                AchievementType.ACCURACY_95,
                AchievementType.ACCURACY_100
        };

        // Tiers are checked independently, so a high score unlocks every lower tier not yet
        // achieved. checkAndAwardAchievement records the tier's target as progress, not the
        // measured accuracy.
        for (AchievementType type : accuracyAchievements) {
            if (accuracy >= type.getTargetValue()) {
                achieved.addAll(checkAndAwardAchievement(userId, type));
            }
        }

        return achieved;
    }

    /**
     * 检查连续学习成就
     */
    private List<Achievement> checkStreakAchievements(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        // Any exception, including one from the stats service or a null stats object, is logged
        // and swallowed. Tiers awarded before the failure have already been saved and are still
        // returned.
        try {
            // 获取当前学习统计，其中包含连续学习天数信息
            StudyStats stats = studyStatsService.getCurrentWeekStats(userId);
            // A null streak counts as zero, which unlocks nothing but still stores 0 as progress
            // on each unachieved tier.
            int streakDays = stats.getStreakDays() != null ? stats.getStreakDays() : 0;

            // 检查各个连续学习成就
            AchievementType[] streakAchievements = {
                    AchievementType.STREAK_3_DAYS,
                    AchievementType.STREAK_7_DAYS,
                    AchievementType.STREAK_30_DAYS,
                    AchievementType.STREAK_100_DAYS
            };

            for (AchievementType type : streakAchievements) {
                Optional<Achievement> achievement = achievementRepository.findByUserIdAndAchievementType(
                        userId, type.getCode());

                if (achievement.isPresent() && achievement.get().getIsAchieved() == 0) {
                    Achievement ach = achievement.get();
                    ach.setCurrentProgress(streakDays);

                    if (streakDays >= type.getTargetValue()) {
                        ach.setIsAchieved(1);
                        ach.setAchieveDate(LocalDateTime.now());
                        achieved.add(ach);
                        log.info("用户 {} 获得连续学习成就: {}", userId, ach.getAchievementName());
                    }

                    achievementRepository.save(ach);
                }
            }

        } catch (Exception e) {
            log.error("检查连续学习成就时出错: {}", e.getMessage());
        }

        return achieved;
    }

    /**
     * 检查学习时长成就
     */
    private List<Achievement> checkStudyTimeAchievements(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        // Failures are handled as in the streak check: the exception is logged, and awards made
        // earlier in the loop are kept and returned.
        try {
            // 计算用户总学习时长（基于已完成的目标，单位：分钟）
            List<Goal> completedGoals = goalRepository.findByUserIdAndStatus(userId, 2);
            // Minutes are truncated per goal before summing. Goals of 90, 150 and 45 seconds add 1
            // + 2 + 0 = 3 minutes, although together they last 285 seconds. Null durations add
            // nothing.
            int totalStudyMinutes = completedGoals.stream()
                    .mapToInt(goal -> goal.getAnswerDuration() != null ? goal.getAnswerDuration() / 60 : 0)
                    .sum();

            // 检查各个学习时长成就
            AchievementType[] timeAchievements = {
                    AchievementType.STUDY_TIME_30MIN,
                    AchievementType.STUDY_TIME_1H,
                    AchievementType.STUDY_TIME_5H,
                    AchievementType.STUDY_TIME_10H,
                    AchievementType.STUDY_TIME_50H,
                    AchievementType.STUDY_TIME_100H
            };

            for (AchievementType type : timeAchievements) {
                Optional<Achievement> achievement = achievementRepository.findByUserIdAndAchievementType(
                        userId, type.getCode());

                if (achievement.isPresent() && achievement.get().getIsAchieved() == 0) {
                    Achievement ach = achievement.get();
                    ach.setCurrentProgress(totalStudyMinutes);

                    if (totalStudyMinutes >= type.getTargetValue()) {
                        ach.setIsAchieved(1);
                        ach.setAchieveDate(LocalDateTime.now());
                        achieved.add(ach);
                        log.info("用户 {} 获得成就: {}", userId, ach.getAchievementName());
                    }

                    achievementRepository.save(ach);
                }
            }

        } catch (Exception e) {
            log.error("检查学习时长成就时出错: {}", e.getMessage());
        }

        return achieved;
    }

    /**
     * 检查完美主义者成就
     */
    private List<Achievement> checkPerfectionistAchievement(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        try {
            // 找出最近10次目标完成情况
            List<Goal> recentGoals = goalRepository.findTop10ByUserIdAndStatusOrderByCompleteTimeDesc(userId, 2);

            // Requires at least the target number of recent completed goals, and at most 10 are
            // fetched. Every fetched goal must pass, not just the first target-many.
            if (recentGoals.size() >= AchievementType.PERFECTIONIST.getTargetValue()) {
                // 检查每次目标的正确率是否都是100%
                boolean allPerfect = true;
                for (Goal goal : recentGoals) {
                    List<UserAnswer> answers = userAnswerRepository.findByUserIdAndGoalId(userId, goal.getGoalId());
                    // A goal with no answers counts as imperfect rather than being skipped.
                    if (answers.isEmpty()) {
                        allPerfect = false;
                        break;
                    }

                    long correctCount = answers.stream()
                            .mapToLong(answer -> answer.getIsCorrect() != null && answer.getIsCorrect() == 1 ? 1 : 0)
                            .sum();

                    double accuracy = (double) correctCount / answers.size() * 100;
                    // When every answer is correct the ratio is exactly 1.0, so accuracy is
                    // exactly 100 and passes. One wrong answer in any goal stops the loop.
                    if (accuracy < 100) {
                        allPerfect = false;
                        break;
                    }
                }

                if (allPerfect) {
                    achieved.addAll(checkAndAwardAchievement(userId, AchievementType.PERFECTIONIST));
                }
            }

        } catch (Exception e) {
            log.error("检查完美主义者成就时出错: {}", e.getMessage());
        }

        return achieved;
    }

    /**
     * 检查并授予成就
     */
    private List<Achievement> checkAndAwardAchievement(Long userId, AchievementType type) {
        List<Achievement> achieved = new ArrayList<>();

        Optional<Achievement> achievement = achievementRepository.findByUserIdAndAchievementType(
                userId, type.getCode());

        // Awards at most once: a missing or already achieved row yields an empty list and no save,
        // which is why callers may invoke this on every goal completion. Progress is set to the
        // type's target so the row reads as full.
        if (achievement.isPresent() && achievement.get().getIsAchieved() == 0) {
            Achievement ach = achievement.get();
            ach.setCurrentProgress(type.getTargetValue());
            ach.setIsAchieved(1);
            ach.setAchieveDate(LocalDateTime.now());

            achievementRepository.save(ach);
            achieved.add(ach);
            log.info("用户 {} 获得成就: {}", userId, ach.getAchievementName());
        }

        return achieved;
    }

    /**
     * 检查爆发模式成就
     */
    private List<Achievement> checkBurstModeAchievement(Long userId) {
        List<Achievement> achieved = new ArrayList<>();
        // The day boundaries come from the server's default time zone through LocalDateTime.now(),
        // running from midnight today to midnight tomorrow.
        LocalDateTime startOfDay = LocalDateTime.now().toLocalDate().atStartOfDay();
        LocalDateTime endOfDay = startOfDay.plusDays(1);

        Long todayCompletedGoals = goalRepository.countCompletedGoalsByUserAndDateRange(userId, startOfDay, endOfDay);

        if (todayCompletedGoals >= AchievementType.BURST_MODE.getTargetValue()) {
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.BURST_MODE));
        }

        return achieved;
    }

    /**
     * 检查多领域成就
     */
    private List<Achievement> checkSubjectExplorerAchievements(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        // 获取用户已学习的所有知识点
        List<Goal> userGoals = goalRepository.findByUserId(userId);
        // Counts distinct knowledge points across all of the user's goals whatever their status,
        // so unfinished goals count too, and a null knowledge point counts as one distinct value.
        // For example, goals on A, A, B and null give 3.
        long distinctKnowledgePoints = userGoals.stream()
                .map(Goal::getKnowledgePoint)
                .distinct()
                .count();

        // 学科探索者 - 学习3个不同学科
        if (distinctKnowledgePoints >= AchievementType.SUBJECT_EXPLORER.getTargetValue()) {
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.SUBJECT_EXPLORER));
        }

        // 多样学习者 - 学习5个不同学科
        if (distinctKnowledgePoints >= AchievementType.VARIETY_SEEKER.getTargetValue()) {
            // Checked separately from the tier above, so a count that meets both targets unlocks
            // both in one call.
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.VARIETY_SEEKER));
        }

        return achieved;
    }

    /**
     * 检查稳定节奏成就
     */
    private List<Achievement> checkSteadyPaceAchievement(Long userId) {
        List<Achievement> achieved = new ArrayList<>();

        // 检查最近5天是否每天都有完成目标
        boolean steadyPace = true;
        // Walks back one calendar day at a time, starting with today. With a target of 5 it checks
        // today and the four days before it, stopping at the first day with no completed goals.
        for (int i = 0; i < AchievementType.STEADY_PACE.getTargetValue(); i++) {
            // now() is read again on each pass, so each day's bounds come from the clock at that
            // moment.
            LocalDateTime dayStart = LocalDateTime.now().minusDays(i).toLocalDate().atStartOfDay();
            LocalDateTime dayEnd = dayStart.plusDays(1);

            Long dayCompletedGoals = goalRepository.countCompletedGoalsByUserAndDateRange(userId, dayStart, dayEnd);
            if (dayCompletedGoals == 0) {
                steadyPace = false;
                break;
            }
        }

        if (steadyPace) {
            achieved.addAll(checkAndAwardAchievement(userId, AchievementType.STEADY_PACE));
        }

        return achieved;
    }

    /**
     * 用户成就统计
     */
    public static class AchievementStats {
        /**
         * Plain holder for summary figures; nothing in this class computes or checks them.
         */
        private Long totalAchievements;
        private Long achievedCount;
        private Double completionRate;

        /**
         * Stores the three values as passed, so completionRate is not derived from the two counts
         * here.
         */
        public AchievementStats(Long totalAchievements, Long achievedCount, Double completionRate) {
            this.totalAchievements = totalAchievements;
            this.achievedCount = achievedCount;
            this.completionRate = completionRate;
        }

        // Getters
        public Long getTotalAchievements() { return totalAchievements; }
        public Long getAchievedCount() { return achievedCount; }
        public Double getCompletionRate() { return completionRate; }
    }
}
