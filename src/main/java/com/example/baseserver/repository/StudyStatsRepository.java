/*
 * JPA repository for weekly statistics rows, one per user and weekStartDate when callers keep them
 * unique. The Optional finders return one row, the others return lists newest week first. The
 * recent-weeks method is native SQL on the study_stats table, so renaming columns must be mirrored
 * there.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.StudyStats;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * findByUserIdAndWeekStartDate returns an Optional, so it fails if two rows share a user and week
 * start; the date range query includes both ends.
 */
@Repository
public interface StudyStatsRepository extends JpaRepository<StudyStats, Long> {

    // 根据用户ID和周开始日期查找统计数据
    Optional<StudyStats> findByUserIdAndWeekStartDate(Long userId, LocalDate weekStartDate);

    // 获取用户最新的周统计数据（按周开始日期降序）
    Optional<StudyStats> findTopByUserIdOrderByWeekStartDateDesc(Long userId);

    // 获取用户所有的周统计数据
    List<StudyStats> findByUserIdOrderByWeekStartDateDesc(Long userId);

    // 获取用户在指定日期范围内的周统计数据
    @Query("SELECT ss FROM StudyStats ss WHERE ss.userId = :userId AND ss.weekStartDate >= :startDate AND ss.weekStartDate <= :endDate ORDER BY ss.weekStartDate DESC")
    List<StudyStats> findByUserIdAndDateRange(@Param("userId") Long userId,
                                              @Param("startDate") LocalDate startDate,
                                              @Param("endDate") LocalDate endDate);

    // 获取用户最近N周的数据
    @Query(value = "SELECT * FROM study_stats WHERE user_id = :userId ORDER BY week_start_date DESC LIMIT :limit", nativeQuery = true)
    List<StudyStats> findRecentWeeksByUserId(@Param("userId") Long userId, @Param("limit") int limit);
}
