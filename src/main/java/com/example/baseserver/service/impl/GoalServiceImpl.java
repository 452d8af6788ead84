/*
 * Creates, reads, starts and deletes learning goals and reports per-user goal statistics, mapping
 * between GoalRequest, the Goal entity and GoalDTO. Every public method runs in a transaction from
 * the class-level annotation, and the lookup methods mark theirs read-only. A goal starts with
 * status 0 and zero completed items, and startGoal moves it to status 1. deleteGoal removes a
 * goal's answer and question-detail rows before the goal row. Lookups of a missing goal throw
 * RuntimeException; getGoalById and deleteGoal catch it and rewrap it with an extra prefix.
 */
package com.example.baseserver.service.impl;

import com.example.baseserver.dto.GoalDTO;
import com.example.baseserver.dto.GoalRequest;
import com.example.baseserver.dto.GoalStatisticsDTO;
import com.example.baseserver.dto.QuestionGenerateRequest;
import com.example.baseserver.entity.Goal;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.UserAnswerRepository;
import com.example.baseserver.service.AIQuestionService;
import com.example.baseserver.service.AchievementService;
import com.example.baseserver.service.GoalService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class GoalServiceImpl implements GoalService {
    
    private static final Logger logger = LoggerFactory.getLogger(GoalServiceImpl.class);
    
    @Autowired
    private GoalRepository goalRepository;
    
    @Autowired
    private GoalDetailRepository goalDetailRepository;
    
    @Autowired
    private UserAnswerRepository userAnswerRepository;
    
    @Autowired
    private AIQuestionService aiQuestionService;
    
    @Autowired
    private AchievementService achievementService;
    
    // 创建新目标
    @Override
    public GoalDTO createGoal(GoalRequest goalRequest) {
        logger.info("GoalService开始处理创建目标请求: userId={}, goalType={}, difficulty={}, quantity={}", 
                   goalRequest.getUserId(), goalRequest.getGoalType(), 
                   goalRequest.getDifficulty(), goalRequest.getTotalQuantity());
        
        try {
            // convertToEntity copies only request fields, so status, completed count and creation
            // time are set here rather than in the mapping.
            Goal goal = convertToEntity(goalRequest);
            goal.setCreateTime(LocalDateTime.now());
            goal.setStatus(0); // 初始状态为0
            goal.setCompletedQuantity(0); // 初始化已完成数量为0
            
            logger.debug("准备保存目标到数据库");
            Goal savedGoal = goalRepository.save(goal);
            logger.info("目标保存成功，生成的goalId: {}", savedGoal.getGoalId());
            
            GoalDTO result = convertToDTO(savedGoal);
            logger.info("目标创建流程完成，返回DTO: goalId={}", result.getGoalId());
            
            return result;
        } catch (Exception e) {
            // Only unchecked exceptions can reach this catch, so they propagate unchanged, and a
            // RuntimeException rolls back the save.
            logger.error("创建目标过程中发生异常", e);
            throw e;
        }
    }
    
    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getTodayGoalsByUserId(Long userId) {
        // Which goals count as today is decided by the repository query.
        List<Goal> goals = goalRepository.findTodayGoalsByUserId(userId);
        return goals.stream().map(this::convertToDTO).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getWeekGoalsByUserId(Long userId, Integer weekOffset) {
        // 以本周一零点为基准，按weekOffset偏移得到查询的周时间范围
        LocalDateTime now = LocalDateTime.now();
        // with(DayOfWeek.MONDAY) moves within the same Monday-to-Sunday week, so on a Sunday it
        // steps back six days; the time is then cut to midnight. A weekOffset of 0 is this week,
        // -1 the previous one and 1 the next, and a null offset fails on unboxing. The range spans
        // seven days, from that Monday 00:00 to the next Monday 00:00.
        LocalDateTime weekStart = now.with(DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0).withNano(0);
        weekStart = weekStart.plusWeeks(weekOffset);
        LocalDateTime weekEnd = weekStart.plusWeeks(1);
        
        List<Goal> goals = goalRepository.findWeekGoalsByUserId(userId, weekStart, weekEnd);
        return goals.stream().map(this::convertToDTO).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<GoalDTO> getGoalsByUserIdAndDateRange(Long userId, String startDate, String endDate) {
        try {
            // The start is the first instant of startDate and the end is 23:59:59 on endDate, so
            // the end day is included down to the second. Both strings must be ISO yyyy-MM-dd for
            // LocalDate.parse.
            LocalDateTime startDateTime = LocalDate.parse(startDate).atStartOfDay();
            LocalDateTime endDateTime = LocalDate.parse(endDate).atTime(23, 59, 59);
            
            List<Goal> goals = goalRepository.findByUserIdAndDateRange(userId, startDateTime, endDateTime);
            return goals.stream().map(this::convertToDTO).collect(Collectors.toList());
        } catch (Exception e) {
            // Any exception in the block, from parsing or from the query, is rethrown with the
            // date-format message followed by the original message.
            throw new RuntimeException("日期格式错误，请使用yyyy-MM-dd格式: " + e.getMessage());
        }
    }

    @Override
    public GoalDTO startGoal(Long goalId) {
        Goal goal = goalRepository.findById(goalId)
                .orElseThrow(() -> new RuntimeException("Goal not found with id: " + goalId));
        
        // startTime is set only when empty, so repeated calls keep the first start time. Likewise
        // only status 0 moves to 1, and any other status is left as it is.
        if (goal.getStartTime() == null) {
            goal.setStartTime(LocalDateTime.now());
        }
        if (goal.getStatus() == 0) {
            goal.setStatus(1); // 未开始的目标改为进行中
        }
        
        Goal savedGoal = goalRepository.save(goal);
        return convertToDTO(savedGoal);
    }

    @Override
    @Transactional(readOnly = true)
    public Long countGoalsByUserIdAndStatus(Long userId, Integer status) {
        return goalRepository.countByUserIdAndStatus(userId, status);
    }

    @Override
    public GoalDTO convertToDTO(Goal goal) {
        // Arguments are positional and must follow GoalDTO's constructor order; swapping two
        // fields of the same type would still compile.
        return new GoalDTO(
                goal.getGoalId(),
                goal.getUserId(),
                goal.getType(),
                goal.getKnowledgePoint(),
                goal.getDifficulty(),
                goal.getTotalQuantity(),
                goal.getCompletedQuantity(),
                goal.getEstimatedTime(),
                goal.getStartTime(),
                goal.getStatus(),
                goal.getCreateTime(),
                goal.getCompleteTime(),
                goal.getAnswerDuration()
        );
    }

    @Override
    public Goal convertToEntity(GoalRequest goalRequest) {
        Goal goal = new Goal();
        goal.setUserId(goalRequest.getUserId());
        // The request's goalType becomes the entity's type and its goalContent becomes
        // knowledgePoint. Status, completedQuantity, createTime, completeTime and answerDuration
        // are not set here.
        goal.setType(goalRequest.getGoalType());
        goal.setKnowledgePoint(goalRequest.getGoalContent());
        goal.setDifficulty(goalRequest.getDifficulty());
        goal.setTotalQuantity(goalRequest.getTotalQuantity());
        goal.setEstimatedTime(goalRequest.getEstimatedTime());
        goal.setStartTime(goalRequest.getStartTime());
        return goal;
    }
    
    // 为新目标构建AI题目生成请求
    private void generateQuestionsForNewGoal(Goal goal) {
        QuestionGenerateRequest request = new QuestionGenerateRequest();
        request.setGoalId(goal.getGoalId());
        request.setDifficulty(goal.getDifficulty());
        request.setQuestionCount(goal.getTotalQuantity());
        request.setGoalContent(goal.getKnowledgePoint());
        
        // 设置题目类型映射
        String questionType = convertGoalTypeToQuestionType(goal.getType());
        request.setContentType(questionType);
    }
    
    // 转换目标类型为题目类型
    private String convertGoalTypeToQuestionType(String goalType) {
        switch (goalType) {
            case "选择": return "选择题";
            case "填空": return "填空题";
            default: return "选择题"; // 默认为选择题
        }
    }
    
    // 获取用户目标统计信息
    @Override
    @Transactional(readOnly = true)
    public GoalStatisticsDTO getUserGoalStatistics(Long userId) {
        logger.info("开始获取用户[{}]的目标统计信息", userId);
        
        try {
            // 获取目标总数
            Long totalGoals = goalRepository.countTotalGoalsByUserId(userId);
            // Null counts are treated as zero so the arithmetic below never unboxes null.
            if (totalGoals == null) {
                totalGoals = 0L;
            }
            
            // 获取已完成目标数
            Long completedGoals = goalRepository.countCompletedGoalsByUserId(userId);
            if (completedGoals == null) {
                completedGoals = 0L;
            }
            
            // 计算完成率（百分比，保留一位小数）
            double completionRate = 0.0;
            if (totalGoals > 0) {
                // Rounds to one decimal place of a percentage. For 2 of 3 goals, 0.6667 * 1000 =
                // 666.7, which rounds to 667 and divides by 10 to give 66.7. With no goals the
                // rate stays 0.0 instead of dividing by zero.
                completionRate = Math.round(completedGoals.doubleValue() / totalGoals.doubleValue() * 1000.0) / 10.0;
            }
            
            // Counts are narrowed to int for the DTO.
            GoalStatisticsDTO statistics = new GoalStatisticsDTO(
                totalGoals.intValue(),
                completedGoals.intValue(),
                completionRate
            );
            
            logger.info("用户[{}]目标统计信息: 总目标={}, 已完成={}, 完成率={}%", 
                       userId, totalGoals, completedGoals, completionRate);
            
            return statistics;
        } catch (Exception e) {
            logger.error("获取用户[{}]目标统计信息失败: {}", userId, e.getMessage(), e);
            // Any failure is rethrown as RuntimeException carrying the original message; the
            // original exception itself is kept only in the log.
            throw new RuntimeException("获取目标统计信息失败: " + e.getMessage());
        }
    }
    
    // 根据ID获取目标详情
    @Override
    @Transactional(readOnly = true)
    public GoalDTO getGoalById(Long goalId) {
        logger.info("开始获取目标详情[{}]", goalId);
        
        try {
            Optional<Goal> goalOpt = goalRepository.findById(goalId);
            
            if (!goalOpt.isPresent()) {
                logger.warn("目标[{}]不存在", goalId);
                throw new RuntimeException("目标不存在，goalId: " + goalId);
            }
            
            Goal goal = goalOpt.get();
            GoalDTO goalDTO = convertToDTO(goal);
            
            logger.info("成功获取目标详情[{}]", goalId);
            return goalDTO;
            
        } catch (Exception e) {
            logger.error("获取目标详情[{}]失败: {}", goalId, e.getMessage(), e);
            // The not-found exception thrown above is caught by this same catch. Callers therefore
            // receive the detail-failure prefix followed by the not-found text.
            throw new RuntimeException("获取目标详情失败: " + e.getMessage());
        }
    }
    
    // 删除目标
    @Override
    @Transactional
    public void deleteGoal(Long goalId) {
        logger.info("开始删除目标[{}]", goalId);
        
        try {
            // 检查目标是否存在
            Optional<Goal> goalOpt = goalRepository.findById(goalId);
            if (!goalOpt.isPresent()) {
                logger.warn("目标[{}]不存在，无法删除", goalId);
                throw new RuntimeException("目标不存在，goalId: " + goalId);
            }
            
            // 执行删除操作：先删除目标的答题记录和题目，再删除目标
            userAnswerRepository.deleteByGoalId(goalId);
            // Detail rows go after the answer rows and before the goal row. All three deletes
            // share this method's transaction, and since the catch rethrows a RuntimeException, a
            // failure at any step rolls back the earlier ones.
            goalDetailRepository.deleteByGoalId(goalId);
            goalRepository.deleteById(goalId);
            
            logger.info("目标[{}]删除成功", goalId);
            
        } catch (Exception e) {
            logger.error("删除目标[{}]失败: {}", goalId, e.getMessage(), e);
            // As in getGoalById, a missing goal also lands here and is rewrapped with the
            // delete-failure prefix.
            throw new RuntimeException("删除目标失败: " + e.getMessage());
        }
    }
}
