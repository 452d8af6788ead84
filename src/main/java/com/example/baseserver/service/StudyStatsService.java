/*
 * Builds and stores one weekly study-statistics row per user and Monday-started week, and
 * recomputes its figures each time a public lookup touches it. Each lookup finds the row through
 * StudyStatsRepository or creates one, then fills the completed-goal count, the streak, per-day
 * hours and subject shares from goal and answer queries, and saves the row. A new row is saved
 * once before filling and once after. Weekly ranges run from Monday 00:00 to Sunday 23:59:59, but
 * the streak is always measured back from today, whatever week is being filled.
 */
package com.example.baseserver.service;

import com.example.baseserver.entity.StudyStats;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.StudyStatsRepository;
import com.example.baseserver.repository.UserAnswerRepository;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StudyStatsService {

    @Autowired
    private StudyStatsRepository studyStatsRepository;

    @Autowired
    private GoalRepository goalRepository;

    @Autowired
    private UserAnswerRepository userAnswerRepository;

    /**
     * Turns the per-day and per-subject maps into the JSON strings kept on the entity.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Reading also writes, because the row is recomputed and saved on every call. Any failure
     * while filling reaches the caller as a RuntimeException thrown by updateStatsData.
     */
    public StudyStats getCurrentWeekStats(Long userId) {
        LocalDate currentWeekStart = getCurrentWeekStart();
        
        Optional<StudyStats> existingStats = studyStatsRepository.findByUserIdAndWeekStartDate(userId, currentWeekStart);
        
        if (existingStats.isPresent()) {
            StudyStats stats = existingStats.get();
            updateStatsData(stats);
            return studyStatsRepository.save(stats);
        } else {
            // The fresh row is saved first, so the fill and the final save work on the entity that
            // the repository returned.
            StudyStats newStats = new StudyStats(userId, currentWeekStart);
            StudyStats savedStats = studyStatsRepository.save(newStats);
            updateStatsData(savedStats);
            return studyStatsRepository.save(savedStats);
        }
    }

    /**
     * A refresh is the same as a read here, since getCurrentWeekStats already recomputes
     * everything.
     */
    public StudyStats updateStudyStats(Long userId) {
        return getCurrentWeekStats(userId);
    }

    /**
     * Each step sets its own field and reads only the row's userId and weekStartDate. Their order
     * therefore doesn't change the result. Any exception, repository ones included, is logged and
     * rethrown with its class name and message.
     */
    private void updateStatsData(StudyStats stats) {
        try {
            log.info("开始更新统计数据，用户ID: {}, 周开始日期: {}", stats.getUserId(), stats.getWeekStartDate());
            
            log.debug("更新完成目标数量");
            updateCompletedGoals(stats);
            
            log.debug("更新连续学习天数");
            updateStreakDays(stats);
            
            log.debug("更新每日学习时长");
            updateDailyStudyHours(stats);
            
            log.debug("更新学科学习时长分布");
            updateSubjectStudyDuration(stats);
            
            log.info("统计数据更新完成");
        } catch (Exception e) {
            log.error("更新统计数据失败，详细错误信息: ", e);
            throw new RuntimeException("更新统计数据失败: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the other lookups, this returns the stored rows as they are, without recomputing
     * them.
     */
    public List<StudyStats> getRecentWeeksStats(Long userId, int weeks) {
        return studyStatsRepository.findRecentWeeksByUserId(userId, weeks);
    }

    /**
     * weekOffset counts whole weeks from the current Monday. For example, -1 selects the Monday
     * seven days earlier and +1 the next one. Unlike getStatsByDate, this creates a row even for a
     * week with no activity.
     */
    public StudyStats getWeekStatsWithOffset(Long userId, int weekOffset) {
        LocalDate targetWeekStart = getCurrentWeekStart().plusWeeks(weekOffset);
        
        Optional<StudyStats> existingStats = studyStatsRepository.findByUserIdAndWeekStartDate(userId, targetWeekStart);
        
        if (existingStats.isPresent()) {
            StudyStats stats = existingStats.get();
            updateStatsDataForWeek(stats, targetWeekStart);
            return studyStatsRepository.save(stats);
        } else {
            StudyStats newStats = new StudyStats(userId, targetWeekStart);
            StudyStats savedStats = studyStatsRepository.save(newStats);
            updateStatsDataForWeek(savedStats, targetWeekStart);
            return studyStatsRepository.save(savedStats);
        }
    }

    /**
     * Finds the stored row of the week containing the date. A new row is created only if that week
     * has completed goals; otherwise this returns null. Any exception, not only a parse error, is
     * rethrown as a date-parse failure.
     */
    public StudyStats getStatsByDate(Long userId, String dateStr) {
        try {
            LocalDate queryDate = LocalDate.parse(dateStr);
            // Any date maps to the Monday of its own week: a Sunday moves back six days, and a
            // Monday stays where it is.
            LocalDate weekStart = queryDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            
            Optional<StudyStats> stats = studyStatsRepository.findByUserIdAndWeekStartDate(userId, weekStart);
            
            if (stats.isPresent()) {
                StudyStats existingStats = stats.get();
                updateStatsDataForWeek(existingStats, existingStats.getWeekStartDate());
                return studyStatsRepository.save(existingStats);
            } else {
                // This check runs only when no row exists. Weeks without completed goals therefore
                // leave nothing stored and give null.
                LocalDate weekEnd = weekStart.plusDays(6);
                
                Long completedCount = goalRepository.countCompletedGoalsByUserAndDateRange(userId, weekStart.atStartOfDay(), weekEnd.atTime(23, 59, 59));
                
                if (completedCount > 0) {
                    StudyStats newStats = new StudyStats(userId, weekStart);
                    StudyStats savedStats = studyStatsRepository.save(newStats);
                    updateStatsDataForWeek(savedStats, weekStart);
                    return studyStatsRepository.save(savedStats);
                }
                
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException("解析日期失败: " + dateStr, e);
        }
    }

    /**
     * LocalDate.now() uses the system clock and default time zone, so "current week" follows the
     * server's zone.
     */
    private LocalDate getCurrentWeekStart() {
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    }

    /**
     * Fills the same fields as updateStatsData, but takes the week start as a parameter and
     * neither logs nor wraps exceptions. Every caller passes the row's own week start.
     */
    private void updateStatsDataForWeek(StudyStats stats, LocalDate weekStart) {
        LocalDate weekEnd = weekStart.plusDays(6);
        
        Long completedCount = goalRepository.countCompletedGoalsByUserAndDateRange(
            stats.getUserId(), 
            weekStart.atStartOfDay(), 
            weekEnd.atTime(23, 59, 59)
        );
        stats.setCompletedGoals(completedCount.intValue());
        
        updateStreakDays(stats);
        
        updateDailyStudyHours(stats);
        
        updateSubjectStudyDuration(stats);
    }

    /**
     * The count covers Monday 00:00 through Sunday 23:59:59 of the row's week and is narrowed to
     * int.
     */
    private void updateCompletedGoals(StudyStats stats) {
        LocalDate weekStart = stats.getWeekStartDate();
        LocalDate weekEnd = weekStart.plusDays(6);
        
        Long completedCount = goalRepository.countCompletedGoalsByUserAndDateRange(
            stats.getUserId(), 
            weekStart.atStartOfDay(), 
            weekEnd.atTime(23, 59, 59)
        );
        stats.setCompletedGoals(completedCount.intValue());
    }

    private void updateStreakDays(StudyStats stats) {
        int streakDays = calculateStreakDays(stats.getUserId());
        stats.setStreakDays(streakDays);
    }

    /**
     * Walks backwards from today and counts consecutive active days, stopping at the first idle
     * one. With no activity today the result is 0, even if yesterday was active. For example,
     * activity today and yesterday but not the day before gives 2. The walk is capped at 365 days,
     * and each day costs up to two queries.
     */
    private int calculateStreakDays(Long userId) {
        LocalDate today = LocalDate.now();
        int streakDays = 0;
        
        for (int i = 0; i < 365; i++) {
            LocalDate checkDate = today.minusDays(i);
            boolean hasStudyActivity = hasStudyActivityOnDate(userId, checkDate);
            
            if (hasStudyActivity) {
                streakDays++;
            } else {
                break;
            }
        }
        
        return streakDays;
    }

    /**
     * A day counts as active if it has a completed goal or any answer. The answer query is skipped
     * when a goal already decides it.
     */
    private boolean hasStudyActivityOnDate(Long userId, LocalDate date) {
        Long completedGoals = goalRepository.countCompletedGoalsByUserAndDateRange(
            userId, 
            date.atStartOfDay(), 
            date.atTime(23, 59, 59)
        );
        
        if (completedGoals > 0) return true;
        
        Long answerCount = userAnswerRepository.countByUserIdAndAnswerTimeBetween(
            userId,
            date.atStartOfDay(),
            date.atTime(23, 59, 59)
        );
        
        return answerCount > 0;
    }

    /**
     * Produces exactly seven entries keyed by weekday label, each holding hours rounded to two
     * decimals. For example, 5400 seconds gives 1.5, and 100 seconds gives 0.0277… which rounds to
     * 0.03.
     */
    private void updateDailyStudyHours(StudyStats stats) {
        LocalDate weekStart = stats.getWeekStartDate();
        Map<String, Double> dailyHours = new HashMap<>();
        
        for (int i = 0; i < 7; i++) {
            LocalDate date = weekStart.plusDays(i);
            String dayKey = getDayKey(date);
            
            Double totalSecondsDouble = goalRepository.sumAnswerDurationByUserAndDate(
                stats.getUserId(),
                date.atStartOfDay(),
                date.atTime(23, 59, 59)
            );
            // A day without answers yields a null sum. Treating it as 0 keeps a key for every
            // weekday.
            if (totalSecondsDouble == null) totalSecondsDouble = 0.0;
            
            double hours = totalSecondsDouble / 3600.0;
            dailyHours.put(dayKey, Math.round(hours * 100.0) / 100.0);
        }
        
        // If serialization fails, the stack trace is printed and the field keeps its previous
        // value.
        try {
            stats.setDailyStudyHours(objectMapper.writeValueAsString(dailyHours));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row is read as a name and a duration in seconds. The method turns the durations into
     * hours, then stores each subject's share of the weekly total as a percentage rounded to two
     * decimals. For example, 3600 and 1800 seconds give 66.67 and 33.33.
     */
    private void updateSubjectStudyDuration(StudyStats stats) {
        LocalDate weekStart = stats.getWeekStartDate();
        LocalDate weekEnd = weekStart.plusDays(6);
        
        List<Object[]> subjectDurations = goalRepository.sumAnswerDurationByUserAndKnowledgePointInDateRange(
            stats.getUserId(),
            weekStart.atStartOfDay(),
            weekEnd.atTime(23, 59, 59)
        );
        
        Map<String, Double> subjectMap = new HashMap<>();
        double totalDuration = 0;
        
        for (Object[] row : subjectDurations) {
            String subject = (String) row[0];
            // The cast requires the query to return the summed duration as a Long.
            Long durationLong = (Long) row[1];
            if (durationLong == null) durationLong = 0L;
            
            double duration = durationLong.doubleValue() / 3600.0;
            subjectMap.put(subject, duration);
            totalDuration += duration;
        }
        
        // With no rows, or only zero durations, the division is skipped and the field is left
        // untouched, so an earlier distribution stays on the row.
        if (totalDuration > 0) {
            Map<String, Double> subjectPercentage = new HashMap<>();
            for (Map.Entry<String, Double> entry : subjectMap.entrySet()) {
                double percentage = (entry.getValue() / totalDuration) * 100.0;
                subjectPercentage.put(entry.getKey(), Math.round(percentage * 100.0) / 100.0);
            }
            
            try {
                stats.setSubjectStudyDuration(objectMapper.writeValueAsString(subjectPercentage));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These labels are the keys of the daily-hours JSON, so clients reading that JSON depend on
     * them.
     */
    private String getDayKey(LocalDate date) {
        DayOfWeek dayOfWeek = date.getDayOfWeek();
        switch (dayOfWeek) {
            case MONDAY: return "周一";
            case TUESDAY: return "周二";
            case WEDNESDAY: return "周三";
            case THURSDAY: return "周四";
            case FRIDAY: return "周五";
            case SATURDAY: return "周六";
            case SUNDAY: return "周日";
            default: return "未知";
        }
    }
}
