/*
 * Serves per-user system settings over HTTP under /api/settings: reading them, updating them from
 * a validated request body, resetting them, and checking whether a record exists. Every handler
 * takes the same path: log the request, pass the user ID (and body) to SystemSettingsService, and
 * wrap the returned value in ApiResponse.success with a fixed message. Any exception from the
 * service is logged with its stack trace and becomes an HTTP 500 whose error text ends with the
 * exception message.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.SystemSettingsDTO;
import com.example.baseserver.dto.SystemSettingsRequest;
import com.example.baseserver.service.SystemSettingsService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统设置控制器
 */
@RestController
@RequestMapping("/api/settings")
@Tag(name = "系统设置管理", description = "用户系统设置相关接口")
@CrossOrigin(origins = "*")
public class SystemSettingsController {

    private static final Logger log = LoggerFactory.getLogger(SystemSettingsController.class);

    private final SystemSettingsService systemSettingsService;

    /**
     * 获取用户系统设置
     */
    @GetMapping("/user/{userId}")
    @Operation(summary = "获取用户系统设置", description = "根据用户ID获取用户的系统设置信息")
    public ResponseEntity<ApiResponse<SystemSettingsDTO>> getUserSettings(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId
    ) {
        // The catch takes every Exception, so any failure the service signals reaches the client
        // as 500 rather than a 4xx status, whatever its kind.
        try {
            log.info("获取用户系统设置请求: userId={}", userId);

            SystemSettingsDTO settings = systemSettingsService.getUserSettings(userId);

            return ResponseEntity.ok(ApiResponse.success(settings, "获取用户设置成功"));
        } catch (Exception e) {
            // With two placeholders and three arguments, SLF4J treats the trailing exception as
            // the throwable and prints its stack trace after the formatted message.
            log.error("获取用户设置失败: userId={}, error={}", userId, e.getMessage(), e);
            // The raw exception message is appended to the prefix; when getMessage() returns null,
            // string concatenation makes the text end in "null".
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取用户设置失败: " + e.getMessage()));
        }
    }

    /**
     * 更新用户系统设置
     */
    @PutMapping("/user/{userId}")
    @Operation(summary = "更新用户系统设置", description = "更新指定用户的系统设置")
    public ResponseEntity<ApiResponse<SystemSettingsDTO>> updateUserSettings(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId,
            @Valid @RequestBody SystemSettingsRequest request
    ) {
        // Spring raises bean-validation failures on the request body before this method runs, so
        // they never reach this catch and are not turned into the 500 below.
        try {
            log.info("更新用户系统设置请求: userId={}", userId);

            SystemSettingsDTO updatedSettings = systemSettingsService.updateUserSettings(userId, request);

            return ResponseEntity.ok(ApiResponse.success(updatedSettings, "用户设置更新成功"));
        } catch (Exception e) {
            log.error("更新用户设置失败: userId={}, error={}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("更新用户设置失败: " + e.getMessage()));
        }
    }

    /**
     * 重置用户系统设置
     */
    @PostMapping("/user/{userId}/reset")
    @Operation(summary = "重置用户系统设置", description = "将用户的系统设置重置为默认值")
    public ResponseEntity<ApiResponse<SystemSettingsDTO>> resetUserSettings(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId
    ) {
        try {
            log.info("重置用户系统设置请求: userId={}", userId);

            SystemSettingsDTO resetSettings = systemSettingsService.resetUserSettings(userId);

            return ResponseEntity.ok(ApiResponse.success(resetSettings, "用户设置重置成功"));
        } catch (Exception e) {
            log.error("重置用户设置失败: userId={}, error={}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("重置用户设置失败: " + e.getMessage()));
        }
    }

    /**
     * 检查用户设置是否存在
     */
    @GetMapping("/user/{userId}/exists")
    @Operation(summary = "检查用户设置是否存在", description = "检查指定用户是否已有系统设置记录")
    public ResponseEntity<ApiResponse<Boolean>> checkUserSettingsExists(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId
    ) {
        try {
            log.info("检查用户设置存在性请求: userId={}", userId);

            // A false result is still a 200 success carrying false as its data, not an error
            // response.
            boolean exists = systemSettingsService.hasUserSettings(userId);

            return ResponseEntity.ok(ApiResponse.success(exists, "检查完成"));
        } catch (Exception e) {
            log.error("检查用户设置存在性失败: userId={}, error={}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("检查失败: " + e.getMessage()));
        }
    }

    public SystemSettingsController(final SystemSettingsService systemSettingsService) {
        this.systemSettingsService = systemSettingsService;
    }
}
