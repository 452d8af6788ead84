/*
 * JPA repository for goals that feeds per-user reports: lists by day, week or range, counts by
 * status and knowledge point, and answer-duration sums. Time ranges differ by method: createTime
 * ranges include both ends except the week query, which excludes its end. Completion counts and
 * duration sums filter on completeTime, so goals without a completeTime never enter them. The
 * duration sums wrap SUM in COALESCE, so an empty range yields zero rather than null.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.Goal;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Status is passed as a raw Integer; counts filter on whatever value the caller supplies.
 */
@Repository
public interface GoalRepository extends JpaRepository<Goal, Long> {

    // 根据用户ID和知识点查询目标
    List<Goal> findByUserIdAndKnowledgePoint(Long userId, String knowledgePoint);

    // 根据用户ID和时间范围查询目标
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND g.createTime >= :startDate AND g.createTime <= :endDate ORDER BY g.createTime DESC")
    List<Goal> findByUserIdAndDateRange(@Param("userId") Long userId,
                                        @Param("startDate") LocalDateTime startDate,
                                        @Param("endDate") LocalDateTime endDate);

    /**
     * Casting createTime to a date and comparing it with CURRENT_DATE uses the database's own
     * clock and date, not the application's.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND CAST(g.createTime AS date) = CURRENT_DATE ORDER BY g.createTime DESC")
    List<Goal> findTodayGoalsByUserId(@Param("userId") Long userId);

    /**
     * The window is half-open: with weekStart at Monday 00:00 and weekEnd at the next Monday
     * 00:00, a goal created exactly at the next Monday midnight is left out, so adjacent weeks do
     * not overlap.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND g.createTime >= :weekStart AND g.createTime < :weekEnd ORDER BY g.createTime DESC")
    List<Goal> findWeekGoalsByUserId(@Param("userId") Long userId,
                                     @Param("weekStart") LocalDateTime weekStart,
                                     @Param("weekEnd") LocalDateTime weekEnd);

    /**
     * Counts only goals whose status equals 2 and whose completeTime lies within the range, both
     * ends included.
     */
    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId AND g.status = 2 AND g.completeTime >= :startTime AND g.completeTime <= :endTime")
    Long countCompletedGoalsByUserAndDateRange(@Param("userId") Long userId,
                                               @Param("startTime") LocalDateTime startTime,
                                               @Param("endTime") LocalDateTime endTime);

    // 不限状态，所有答题都计入时长
    @Query("SELECT COALESCE(SUM(g.answerDuration), 0) FROM Goal g WHERE g.userId = :userId AND g.completeTime >= :startTime AND g.completeTime <= :endTime")
    Double sumAnswerDurationByUserAndDate(@Param("userId") Long userId,
                                          @Param("startTime") LocalDateTime startTime,
                                          @Param("endTime") LocalDateTime endTime);

    // 不限状态，所有答题都计入知识点时长统计
    @Query("SELECT g.knowledgePoint, COALESCE(SUM(g.answerDuration), 0) FROM Goal g WHERE g.userId = :userId AND g.completeTime >= :startTime AND g.completeTime <= :endTime GROUP BY g.knowledgePoint")
    List<Object[]> sumAnswerDurationByUserAndKnowledgePointInDateRange(@Param("userId") Long userId,
                                                                       @Param("startTime") LocalDateTime startTime,
                                                                       @Param("endTime") LocalDateTime endTime);
    // 统计相关的方法
    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId AND g.status = :status")
    Long countByUserIdAndStatus(@Param("userId") Long userId, @Param("status") Integer status);

    /**
     * Narrows the status count to one knowledge point, matched exactly.
     */
    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId AND g.knowledgePoint = :knowledgePoint AND g.status = :status")
    Long countByUserIdAndKnowledgePointAndStatus(@Param("userId") Long userId,
                                                 @Param("knowledgePoint") String knowledgePoint,
                                                 @Param("status") Integer status);

    /**
     * The query has no row cap, so every goal of that status is returned, newest completeTime
     * first; a caller wanting ten must trim the list.
     */
    @Query("SELECT g FROM Goal g WHERE g.userId = :userId AND g.status = :status ORDER BY g.completeTime DESC")
    List<Goal> findTop10ByUserIdAndStatusOrderByCompleteTimeDesc(@Param("userId") Long userId,
                                                                 @Param("status") Integer status);


    /**
     * Derived finder with exact matches on user and status, in no guaranteed order.
     */
    List<Goal> findByUserIdAndStatus(Long userId, Integer status);

    /**
     * Returns all of the user's goals in no guaranteed order.
     */
    List<Goal> findByUserId(Long userId);

    /**
     * Counts every goal of the user regardless of status.
     */
    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId")
    Long countTotalGoalsByUserId(@Param("userId") Long userId);

    /**
     * Same filter as countByUserIdAndStatus with status fixed at 2.
     */
    @Query("SELECT COUNT(g) FROM Goal g WHERE g.userId = :userId AND g.status = 2")
    Long countCompletedGoalsByUserId(@Param("userId") Long userId);
}
