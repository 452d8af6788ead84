/*
 * Builds study reports from one user's answers to one goal and reads stored reports back.
 * generateStudyReport loads the goal and its answers, computes accuracy, takes the duration from
 * the goal, and calls the two analysis helpers, which each load the answered GoalDetail rows and
 * count them by knowledge point or by difficulty into a small JSON object string. The finished
 * report is then saved as a new entity, so repeated generation leaves several reports per goal and
 * the read methods pick the newest by generation time.
 */
package com.example.baseserver.service;

import com.example.baseserver.entity.Goal;
import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.entity.StudyReport;
import com.example.baseserver.entity.UserAnswer;
import com.example.baseserver.repository.GoalDetailRepository;
import com.example.baseserver.repository.GoalRepository;
import com.example.baseserver.repository.StudyReportRepository;
import com.example.baseserver.repository.UserAnswerRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 学习报告服务
 * 负责生成和管理学习报告
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StudyReportService {

    private final StudyReportRepository studyReportRepository;
    private final UserAnswerRepository userAnswerRepository;
    private final GoalDetailRepository goalDetailRepository;
    private final GoalRepository goalRepository;

    /**
     * 根据用户答题记录生成学习报告
     * @param userId 用户ID
     * @param goalId 目标ID
     * @return 学习报告实体
     */
    @Transactional(noRollbackFor = Exception.class)
    public StudyReport generateStudyReport(Long userId, Long goalId) {
        // With noRollbackFor = Exception.class, an Exception thrown from this method does not mark
        // the transaction for rollback; the only write here is the final save.
        log.info("开始生成学习报告 - 用户ID: {}, 目标ID: {}", userId, goalId);

        // 1. 获取目标信息
        Goal goal = goalRepository.findById(goalId)
                .orElseThrow(() -> new RuntimeException("未找到指定的目标"));

        // 2. 获取用户该目标下的所有答题记录
        List<UserAnswer> userAnswers = userAnswerRepository.findByUserIdAndGoalId(userId, goalId);
        // Without answers there is no denominator for accuracy, so the method stops before any
        // division or save.
        if (userAnswers.isEmpty()) {
            throw new RuntimeException("未找到答题记录，无法生成学习报告");
        }

        // 3. 计算正确率
        long correctCount = userAnswers.stream()
                .mapToLong(answer -> answer.getIsCorrect() == 1 ? 1 : 0)
                .sum();
        // An answer counts as correct only when isCorrect equals 1. Accuracy is rounded to two
        // decimals before scaling, giving whole-percent resolution: 2 of 3 gives 0.67 and then
        // 67.00, while 1 of 8 gives 0.125, rounded half up to 0.13, and then 13.00.
        BigDecimal accuracy = BigDecimal.valueOf(correctCount)
                .divide(BigDecimal.valueOf(userAnswers.size()), 2, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100)); // 转换为百分比

        // 4. 获取总用时（直接从goal表获取）
        Integer totalDuration = goal.getAnswerDuration() != null ? goal.getAnswerDuration() : 0;

        // 5. 获取总题数
        Integer totalQuantity = userAnswers.size();

        // 6. 生成知识点分析
        String knowledgeAnalysis = generateKnowledgeAnalysis(userAnswers);

        // 7. 生成难度分析
        String difficultyAnalysis = generateDifficultyAnalysis(userAnswers);

        // 8. 创建学习报告实体
        StudyReport studyReport = new StudyReport();
        studyReport.setUserId(userId);
        studyReport.setGoalId(goalId);
        studyReport.setAccuracy(accuracy);
        studyReport.setTotalDuration(totalDuration);
        // totalQuantity is the number of answer records, so a question answered twice counts
        // twice.
        studyReport.setTotalQuantity(totalQuantity);
        studyReport.setKnowledgeAnalysis(knowledgeAnalysis);
        studyReport.setDifficultyAnalysis(difficultyAnalysis);
        studyReport.setGenerateTime(LocalDateTime.now());

        // 9. 保存报告
        StudyReport savedReport = studyReportRepository.save(studyReport);

        log.info("学习报告生成成功 - 报告ID: {}, 正确率: {}%, 总用时: {}秒, 总题数: {}",
                savedReport.getReportId(), accuracy, totalDuration, totalQuantity);

        return savedReport;
    }

    /**
     * 获取用户最新的学习报告
     * @param userId 用户ID
     * @return 最新的学习报告，如果不存在返回null
     */
    public StudyReport getLatestStudyReport(Long userId) {
        // Reports come back newest first, so element 0 is the latest; a user with no reports gets
        // null rather than an exception.
        List<StudyReport> reports = studyReportRepository.findByUserIdOrderByGenerateTimeDesc(userId);
        return reports.isEmpty() ? null : reports.get(0);
    }

    /**
     * 获取用户指定目标的最新学习报告
     * @param userId 用户ID
     * @param goalId 目标ID
     * @return 最新的学习报告，如果不存在返回null
     */
    public StudyReport getLatestStudyReportByGoal(Long userId, Long goalId) {
        // Same rule as above, narrowed to one goal, so it returns the report produced by the most
        // recent generateStudyReport for that pair.
        List<StudyReport> reports = studyReportRepository.findByUserIdAndGoalIdOrderByGenerateTimeDesc(userId, goalId);
        return reports.isEmpty() ? null : reports.get(0);
    }

    /**
     * 获取用户的所有学习报告
     * @param userId 用户ID
     * @return 学习报告列表，按生成时间倒序排列
     */
    public List<StudyReport> getAllStudyReports(Long userId) {
        log.info("获取用户所有学习报告 - 用户ID: {}", userId);
        return studyReportRepository.findByUserIdOrderByGenerateTimeDesc(userId);
    }

    /**
     * 生成知识点分析
     * @param userAnswers 用户答题记录
     * @return 知识点分析JSON字符串
     */
    private String generateKnowledgeAnalysis(List<UserAnswer> userAnswers) {
        // 获取所有题目的知识点
        List<Long> detailIds = userAnswers.stream()
                .map(UserAnswer::getDetailId)
                .collect(Collectors.toList());

        // Counts are taken over the GoalDetail rows this lookup returns, not over the answers, and
        // details with a null or blank knowledge point are left out entirely.
        List<GoalDetail> goalDetails = goalDetailRepository.findAllById(detailIds);

        // 统计各知识点的题目数量
        Map<String, Long> knowledgeStats = goalDetails.stream()
                .filter(detail -> detail.getKnowledgePoint() != null && !detail.getKnowledgePoint().trim().isEmpty())
                .collect(Collectors.groupingBy(
                        GoalDetail::getKnowledgePoint,
                        Collectors.counting()
                ));

        // 构建JSON字符串
        StringBuilder analysis = new StringBuilder();
        analysis.append("{");
        boolean first = true;
        // Key order follows the grouping map's iteration order, which is not defined; when no
        // detail has a knowledge point the result is "{}".
        for (Map.Entry<String, Long> entry : knowledgeStats.entrySet()) {
            if (!first) {
                analysis.append(",");
            }
            // 转义键中的反斜杠和引号，保证JSON有效
            String key = entry.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
            analysis.append("\"").append(key).append("\":").append(entry.getValue());
            first = false;
        }
        analysis.append("}");

        return analysis.toString();
    }

    /**
     * 生成难度分析
     * @param userAnswers 用户答题记录
     * @return 难度分析JSON字符串
     */
    private String generateDifficultyAnalysis(List<UserAnswer> userAnswers) {
        // 获取所有题目的难度
        List<Long> detailIds = userAnswers.stream()
                .map(UserAnswer::getDetailId)
                .collect(Collectors.toList());

        // Same lookup and counting as the knowledge analysis, grouped by difficulty instead; for
        // example three "easy" details and one "hard" detail give {"easy":3,"hard":1}, with
        // undefined key order.
        List<GoalDetail> goalDetails = goalDetailRepository.findAllById(detailIds);

        // 统计各难度的题目数量
        Map<String, Long> difficultyStats = goalDetails.stream()
                .filter(detail -> detail.getDifficulty() != null && !detail.getDifficulty().trim().isEmpty())
                .collect(Collectors.groupingBy(
                        GoalDetail::getDifficulty,
                        Collectors.counting()
                ));

        // 构建JSON字符串
        StringBuilder analysis = new StringBuilder();
        analysis.append("{");
        boolean first = true;
        for (Map.Entry<String, Long> entry : difficultyStats.entrySet()) {
            if (!first) {
                analysis.append(",");
            }
            // 转义键中的反斜杠和引号，保证JSON有效
            String key = entry.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
            analysis.append("\"").append(key).append("\":").append(entry.getValue());
            first = false;
        }
        analysis.append("}");

        return analysis.toString();
    }
}
