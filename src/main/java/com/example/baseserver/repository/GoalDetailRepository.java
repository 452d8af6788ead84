/*
 * JPA repository for the detail rows that belong to a goal through goalId. Rows can be listed,
 * filtered by type, counted per goal, matched by knowledge point and difficulty, or deleted per
 * goal.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.GoalDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Lookups match strings exactly, so a difficulty given in a different case or spelling finds
 * nothing.
 */
@Repository
public interface GoalDetailRepository extends JpaRepository<GoalDetail, Long> {

    // 根据目标ID查询目标详情
    List<GoalDetail> findByGoalId(Long goalId);

    // 根据目标ID和类型查询详情
    List<GoalDetail> findByGoalIdAndType(Long goalId, String type);

    // 统计目标下的详情数量
    @Query("SELECT COUNT(gd) FROM GoalDetail gd WHERE gd.goalId = :goalId")
    Long countByGoalId(@Param("goalId") Long goalId);

    // 根据知识点和难度查询相关的详情
    List<GoalDetail> findByKnowledgePointAndDifficulty(String knowledgePoint, String difficulty);
    /**
     * Removes every detail of one goal through Spring Data's load-then-delete path, which needs an
     * active transaction.
     */
    void deleteByGoalId(Long goalId);
}
