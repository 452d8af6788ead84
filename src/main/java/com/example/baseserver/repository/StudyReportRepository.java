/*
 * JPA repository for study reports, with lists by user, by goal or by both, each ordered newest
 * generateTime first, plus a per-user count.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.StudyReport;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A goal-only lookup does not filter by user; pair goalId with userId to stay within one user's
 * reports.
 */
@Repository
public interface StudyReportRepository extends JpaRepository<StudyReport, Long> {

    // 按用户查询报告
    List<StudyReport> findByUserIdOrderByGenerateTimeDesc(Long userId);

    // 按目标查询报告
    List<StudyReport> findByGoalIdOrderByGenerateTimeDesc(Long goalId);

    // 查询用户的特定目标报告
    List<StudyReport> findByUserIdAndGoalIdOrderByGenerateTimeDesc(Long userId, Long goalId);

    // 统计用户报告数量
    @Query("SELECT COUNT(sr) FROM StudyReport sr WHERE sr.userId = :userId")
    Long countByUserId(@Param("userId") Long userId);
}
