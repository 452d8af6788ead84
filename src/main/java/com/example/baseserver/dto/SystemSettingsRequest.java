/*
 * Holds a settings update: all five switches are required, and a reminder time, when given, must
 * be a 24-hour clock reading.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemSettingsRequest {

    @NotNull(message = "学习提醒开关不能为空")
    private Boolean studyReminderEnabled;

    @NotNull(message = "专注模式开关不能为空")
    private Boolean focusModeEnabled;

    @NotNull(message = "数据同步开关不能为空")
    private Boolean dataSyncEnabled;

    @NotNull(message = "隐私保护开关不能为空")
    private Boolean privacyProtectionEnabled;

    @NotNull(message = "夜间模式开关不能为空")
    private Boolean nightModeEnabled;

    @Pattern(regexp = "^([01]?[0-9]|2[0-3]):[0-5][0-9]$", message = "提醒时间格式不正确，应为HH:mm格式")
    private String reminderTime;
}
