/*
 * JPA repository for users, with username lookup and existence checks, grade filtering and a total
 * count.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Username queries match exactly, so lookups and duplicate checks are as case-sensitive as the
 * database comparison; countAllUsers gives the same total as the inherited count().
 */
@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    // 根据用户名查找用户
    Optional<User> findByUsername(String username);

    // 检查用户名是否存在
    boolean existsByUsername(String username);

    // 根据年级查找用户
    List<User> findByGrade(String grade);

    // 统计用户总数
    @Query("SELECT COUNT(u) FROM User u")
    long countAllUsers();
}
