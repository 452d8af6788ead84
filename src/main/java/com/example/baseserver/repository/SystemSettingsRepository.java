/*
 * JPA repository for per-user system settings, looked up, checked and deleted by userId.
 */
package com.example.baseserver.repository;

import com.example.baseserver.entity.SystemSettings;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByUserId returns an Optional, so a second settings row for the same user makes it fail.
 */
@Repository
public interface SystemSettingsRepository extends JpaRepository<SystemSettings, Long> {

    // 根据用户ID查找系统设置
    Optional<SystemSettings> findByUserId(Long userId);

    // 检查用户是否已有设置
    boolean existsByUserId(Long userId);

    // 删除用户的设置
    void deleteByUserId(Long userId);
}
