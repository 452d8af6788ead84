/*
 * Carries a user's settings record outward as a plain Lombok data object with getters, setters and
 * both constructors; the static factory copies each field of a SystemSettings entity one to one,
 * so the DTO mirrors the entity without reformatting any value.
 */
package com.example.baseserver.dto;

import com.example.baseserver.entity.SystemSettings;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemSettingsDTO {
    private Long settingId;
    private Long userId;
    private Boolean studyReminderEnabled;
    private Boolean focusModeEnabled;
    private Boolean dataSyncEnabled;
    private Boolean privacyProtectionEnabled;
    private Boolean nightModeEnabled;
    private String reminderTime;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    // 从 SystemSettings 转换到 SystemSettingsDTO
    public static SystemSettingsDTO fromSystemSettings(SystemSettings systemSettings) {
        // A null entity yields a null DTO rather than an empty one, so callers must null-check the
        // result.
        if (systemSettings == null) {
            return null;
        }
        SystemSettingsDTO dto = new SystemSettingsDTO();
        dto.setSettingId(systemSettings.getSettingId());
        dto.setUserId(systemSettings.getUserId());
        dto.setStudyReminderEnabled(systemSettings.getStudyReminderEnabled());
        dto.setFocusModeEnabled(systemSettings.getFocusModeEnabled());
        dto.setDataSyncEnabled(systemSettings.getDataSyncEnabled());
        dto.setPrivacyProtectionEnabled(systemSettings.getPrivacyProtectionEnabled());
        dto.setNightModeEnabled(systemSettings.getNightModeEnabled());
        // The reminder time stays the same string, with no parsing or format check at this point.
        dto.setReminderTime(systemSettings.getReminderTime());
        dto.setCreateTime(systemSettings.getCreateTime());
        dto.setUpdateTime(systemSettings.getUpdateTime());
        return dto;
    }
}
