/*
 * Holds one user's app preferences: five on/off switches, a reminder time as text, and audit
 * timestamps kept by JPA lifecycle callbacks.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * 用户系统设置实体
 */
@Entity
@Table(name = "system_settings")
@Data
@NoArgsConstructor
public class SystemSettings {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "setting_id")
    private Long settingId;

    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * Boxed Booleans, so a switch that was never set is null rather than false.
     */
    @Column(name = "study_reminder_enabled")
    private Boolean studyReminderEnabled;

    @Column(name = "focus_mode_enabled")
    private Boolean focusModeEnabled;

    @Column(name = "data_sync_enabled")
    private Boolean dataSyncEnabled;

    @Column(name = "privacy_protection_enabled")
    private Boolean privacyProtectionEnabled;

    @Column(name = "night_mode_enabled")
    private Boolean nightModeEnabled;

    /**
     * HH:mm
     */
    @Column(name = "reminder_time")
    private String reminderTime;

    @Column(name = "create_time")
    private LocalDateTime createTime;

    @Column(name = "update_time")
    private LocalDateTime updateTime;

    /**
     * Runs just before insert and always overwrites createTime, so any value set beforehand is
     * replaced; updateTime copies it so both start equal.
     */
    @PrePersist
    protected void onCreate() {
        createTime = LocalDateTime.now();
        updateTime = createTime;
    }

    @PreUpdate
    protected void onUpdate() {
        // Runs before Hibernate flushes a change to a stored row, and refreshes only updateTime.
        updateTime = LocalDateTime.now();
    }
}
