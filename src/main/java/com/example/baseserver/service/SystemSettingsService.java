/*
 * Keeps one settings row per user, holding five on/off switches and a reminder time, and returns
 * it as SystemSettingsDTO. Reading a user with no row creates and saves a default one, so
 * getUserSettings can write. Updating overwrites the switches from the request. Resetting deletes
 * the row and saves defaults again within one transaction.
 */
package com.example.baseserver.service;

import com.example.baseserver.dto.SystemSettingsDTO;
import com.example.baseserver.dto.SystemSettingsRequest;
import com.example.baseserver.entity.SystemSettings;
import com.example.baseserver.repository.SystemSettingsRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class SystemSettingsService {
    
    private final SystemSettingsRepository systemSettingsRepository;
    
    /**
     * 获取用户设置
     */
    public SystemSettingsDTO getUserSettings(Long userId) {
        log.info("获取用户设置: userId={}", userId);
        
        // This path is not transactional; the default row created on a miss is saved by its own
        // repository call.
        Optional<SystemSettings> settingsOpt = systemSettingsRepository.findByUserId(userId);
        
        if (settingsOpt.isPresent()) {
            return SystemSettingsDTO.fromSystemSettings(settingsOpt.get());
        } else {
            // 如果用户没有设置，创建默认设置
            return createDefaultSettings(userId);
        }
    }
    
    /**
     * 更新用户设置
     */
    @Transactional
    public SystemSettingsDTO updateUserSettings(Long userId, SystemSettingsRequest request) {
        log.info("更新用户设置: userId={}", userId);
        
        Optional<SystemSettings> settingsOpt = systemSettingsRepository.findByUserId(userId);
        
        // A user without a row gets a bare new entity rather than the defaults from
        // createDefaultSettings.
        SystemSettings settings;
        if (settingsOpt.isPresent()) {
            // 更新现有设置
            settings = settingsOpt.get();
        } else {
            // 创建新设置
            settings = new SystemSettings();
            settings.setUserId(userId);
        }
        
        // 更新设置字段
        settings.setStudyReminderEnabled(request.getStudyReminderEnabled());
        // The switches are copied from the request unconditionally, unlike the reminder time
        // below.
        settings.setFocusModeEnabled(request.getFocusModeEnabled());
        settings.setDataSyncEnabled(request.getDataSyncEnabled());
        settings.setPrivacyProtectionEnabled(request.getPrivacyProtectionEnabled());
        settings.setNightModeEnabled(request.getNightModeEnabled());
        
        // 更新提醒时间
        if (request.getReminderTime() != null && !request.getReminderTime().trim().isEmpty()) {
            // A null or blank time, such as "  ", keeps whatever the entity already holds. A row
            // first created here then gets no time from the request.
            settings.setReminderTime(request.getReminderTime());
        }
        
        // The same call inserts a new row or updates the existing one.
        SystemSettings savedSettings = systemSettingsRepository.save(settings);
        log.info("用户设置更新成功: userId={}, settingId={}", userId, savedSettings.getSettingId());
        
        return SystemSettingsDTO.fromSystemSettings(savedSettings);
    }
    
    /**
     * 重置用户设置
     */
    @Transactional
    public SystemSettingsDTO resetUserSettings(Long userId) {
        // The delete and the default save share one transaction, so a runtime failure while saving
        // rolls the delete back.
        log.info("重置用户设置: userId={}", userId);
        
        // 删除现有设置
        systemSettingsRepository.deleteByUserId(userId);
        
        // 创建默认设置
        return createDefaultSettings(userId);
    }
    
    /**
     * 创建默认设置
     */
    private SystemSettingsDTO createDefaultSettings(Long userId) {
        log.info("创建默认设置: userId={}", userId);
        
        // updateUserSettings does not apply these defaults, so this is the only place where they
        // are set.
        SystemSettings defaultSettings = new SystemSettings();
        defaultSettings.setUserId(userId);
        defaultSettings.setStudyReminderEnabled(true);
        defaultSettings.setFocusModeEnabled(true);
        defaultSettings.setDataSyncEnabled(false);
        defaultSettings.setPrivacyProtectionEnabled(true);
        defaultSettings.setNightModeEnabled(false);
        defaultSettings.setReminderTime("09:00");
        
        SystemSettings savedSettings = systemSettingsRepository.save(defaultSettings);
        log.info("默认设置创建成功: userId={}, settingId={}", userId, savedSettings.getSettingId());
        
        return SystemSettingsDTO.fromSystemSettings(savedSettings);
    }
    
    /**
     * 检查用户是否有设置记录
     */
    public boolean hasUserSettings(Long userId) {
        // Only checks existence and, unlike getUserSettings, never creates a row.
        return systemSettingsRepository.existsByUserId(userId);
    }
}
