/*
 * JPA repository for AI chat records where every query filters on userId and returns newest first.
 * Date matching formats the stored timestamp as yyyy-MM-dd text in the query, so callers pass a
 * date string in that exact form, such as "2024-01-05".
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.AiChat;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Data access for AI chat records, always scoped to one user.
 */
@Repository
public interface AiChatRepository extends JpaRepository<AiChat, Long> {

    /**
     * Spells out the same ordering the method name would derive.
     */
    @Query("SELECT ac FROM AiChat ac WHERE ac.userId = :userId ORDER BY ac.timestamp DESC")
    List<AiChat> findByUserIdOrderByTimestampDesc(@Param("userId") Long userId);

    /**
     * LIMIT with a bound parameter is written inside JPQL, so this depends on the JPA provider's
     * query language accepting it; a limit of 5 returns at most the five latest chats.
     */
    @Query("SELECT ac FROM AiChat ac WHERE ac.userId = :userId ORDER BY ac.timestamp DESC LIMIT :limit")
    List<AiChat> findRecentChatsByUserId(@Param("userId") Long userId, @Param("limit") int limit);

    // 使用 FORMATDATETIME 函数按日期（yyyy-MM-dd）匹配
    @Query("SELECT ac FROM AiChat ac WHERE ac.userId = :userId AND FORMATDATETIME(ac.timestamp, 'yyyy-MM-dd') = :date ORDER BY ac.timestamp DESC")
    List<AiChat> findByUserIdAndDate(@Param("userId") Long userId, @Param("date") String date);
    /**
     * Derived delete that loads and removes the user's chats one by one; it needs a caller-side
     * transaction.
     */
    void deleteByUserId(Long userId);
}
