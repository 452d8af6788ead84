/*
 * JPA repository for answer records tied to a user, a goal and a goal detail. Counts and accuracy
 * come from JPQL that treats isCorrect = 1 as correct, and COUNT(CASE ... THEN 1 END) counts only
 * those rows because unmatched rows give null. Accuracy is a percentage: 3 correct of 4 answers
 * gives 75.0, and no answers gives 0.0 through the CASE guard instead of dividing by zero. Time
 * filters use BETWEEN, which includes both ends. The knowledge-point query joins the goalDetail
 * association.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.UserAnswer;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户答题记录数据访问层
 */
@Repository
public interface UserAnswerRepository extends JpaRepository<UserAnswer, Long> {

    // 根据用户ID查询所有答题记录
    List<UserAnswer> findByUserId(Long userId);

    // 根据目标ID查询答题记录
    List<UserAnswer> findByGoalId(Long goalId);

    // 查询用户在特定目标下的答题记录
    List<UserAnswer> findByUserIdAndGoalId(Long userId, Long goalId);

    // 根据详情ID查询答题记录
    List<UserAnswer> findByDetailId(Long detailId);

    // 统计用户在特定目标下的正确答题数量
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.goalId = :goalId AND ua.isCorrect = 1")
    long countCorrectAnswersByUserAndGoal(@Param("userId") Long userId, @Param("goalId") Long goalId);

    // 统计用户在特定目标下的总答题数量
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.goalId = :goalId")
    long countTotalAnswersByUserAndGoal(@Param("userId") Long userId, @Param("goalId") Long goalId);

    // 计算用户在特定目标下的正确率
    @Query("SELECT CASE WHEN COUNT(ua) = 0 THEN 0.0 ELSE " +
            "(COUNT(CASE WHEN ua.isCorrect = 1 THEN 1 END) * 100.0 / COUNT(ua)) END " +
            "FROM UserAnswer ua WHERE ua.userId = :userId AND ua.goalId = :goalId")
    Double calculateAccuracyByUserAndGoal(@Param("userId") Long userId, @Param("goalId") Long goalId);

    // 查询用户在指定时间范围内的答题记录
    @Query("SELECT ua FROM UserAnswer ua WHERE ua.userId = :userId AND ua.answerTime BETWEEN :startTime AND :endTime ORDER BY ua.answerTime DESC")
    List<UserAnswer> findByUserIdAndAnswerTimeBetween(@Param("userId") Long userId, 
                                                     @Param("startTime") LocalDateTime startTime, 
                                                     @Param("endTime") LocalDateTime endTime);

    // 统计用户的总答题数（所有目标）
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId")
    long countTotalAnswersByUser(@Param("userId") Long userId);

    // 统计用户在指定时间范围内的答题数
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.answerTime BETWEEN :startTime AND :endTime")
    Long countByUserIdAndAnswerTimeBetween(@Param("userId") Long userId,
                                           @Param("startTime") LocalDateTime startTime,
                                           @Param("endTime") LocalDateTime endTime);

    // 统计用户的正确答题数（所有目标）
    @Query("SELECT COUNT(ua) FROM UserAnswer ua WHERE ua.userId = :userId AND ua.isCorrect = 1")
    long countCorrectAnswersByUser(@Param("userId") Long userId);

    // 计算用户的整体正确率
    @Query("SELECT CASE WHEN COUNT(ua) = 0 THEN 0.0 ELSE " +
            "(COUNT(CASE WHEN ua.isCorrect = 1 THEN 1 END) * 100.0 / COUNT(ua)) END " +
            "FROM UserAnswer ua WHERE ua.userId = :userId")
    Double calculateOverallAccuracyByUser(@Param("userId") Long userId);

    // 查询用户最近的答题记录
    @Query(value = "SELECT * FROM user_answer WHERE user_id = :userId ORDER BY answer_time DESC LIMIT :limit", nativeQuery = true)
    List<UserAnswer> findRecentAnswersByUser(@Param("userId") Long userId, @Param("limit") int limit);

    // 根据知识点查询用户的答题记录（关联GoalDetail）
    @Query("SELECT ua FROM UserAnswer ua JOIN ua.goalDetail gd WHERE ua.userId = :userId AND gd.knowledgePoint = :knowledgePoint")
    List<UserAnswer> findByUserIdAndKnowledgePoint(@Param("userId") Long userId, @Param("knowledgePoint") String knowledgePoint);

    /**
     * 删除指定目标的所有答题记录
     */
    @Modifying
    @Transactional
    void deleteByGoalId(Long goalId);
    @Modifying
    @Transactional
    void deleteByUserId(Long userId);

    /**
     * Can return several rows when the user answered the same detail more than once.
     */
    List<UserAnswer> findByUserIdAndDetailId(Long userId, Long detailId);

    @Modifying
    @Query("DELETE FROM UserAnswer ua WHERE ua.userId = :userId AND ua.detailId = :detailId")
    void deleteByUserIdAndDetailId(Long userId, Long detailId);
}
