/*
 * Spring Data JPA repository for Achievement rows keyed by a Long id, combining derived finders
 * with JPQL that treats isAchieved = 1 as earned. The ranking query groups rows by user and
 * returns Object[] rows of userId, total achievement count and earned count; the earned percentage
 * is used only for ordering and is not returned. For example, a user with 1 of 1 earned (100.0)
 * sorts above one with 3 of 4 earned (75.0), even though the second has more earned achievements.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.Achievement;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 成就数据访问层
 */
@Repository
public interface AchievementRepository extends JpaRepository<Achievement, Long> {

    /**
     * 根据用户ID查询成就
     */
    List<Achievement> findByUserIdOrderByCreateTimeDesc(Long userId);

    /**
     * 根据用户ID和成就类型查询
     */
    Optional<Achievement> findByUserIdAndAchievementType(Long userId, String achievementType);

    /**
     * 统计用户已获得的成就数量
     */
    @Query("SELECT COUNT(a) FROM Achievement a WHERE a.userId = :userId AND a.isAchieved = 1")
    Long countAchievedByUserId(@Param("userId") Long userId);

    /**
     * 根据成就类型和获得状态查询成就
     */
    List<Achievement> findByAchievementTypeAndIsAchieved(String achievementType, Integer isAchieved);

    /**
     * 查询用户的学科成就
     */
    @Query("SELECT a FROM Achievement a WHERE a.userId = :userId AND a.achievementType LIKE %:subject%")
    List<Achievement> findSubjectAchievements(@Param("userId") Long userId, @Param("subject") String subject);

    /**
     * 检查用户是否已获得特定成就
     */
    boolean existsByUserIdAndAchievementType(Long userId, String achievementType);

    /**
     * 查询成就排行榜
     */
    @Query("SELECT a.userId, COUNT(a) as totalAchievements, " +
            "SUM(CASE WHEN a.isAchieved = 1 THEN 1 ELSE 0 END) as achievedCount " +
            "FROM Achievement a GROUP BY a.userId ORDER BY (SUM(CASE WHEN a.isAchieved = 1 THEN 1 ELSE 0 END) * 100.0 / COUNT(a)) DESC")
    List<Object[]> findAchievementRanking();

    /**
     * Derived delete: Spring Data first loads the user's achievements and then removes each one,
     * so the call needs an active transaction from the caller.
     */
    void deleteByUserId(Long userId);
}
