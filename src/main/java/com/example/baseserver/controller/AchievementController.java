/*
 * Serves a user's achievement list, earned or not, by fetching it from AchievementService and
 * wrapping it in an ApiResponse inside a ResponseEntity.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.entity.Achievement;
import com.example.baseserver.service.AchievementService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/achievements")
@Tag(name = "成就管理", description = "学习成就相关接口")
public class AchievementController {

    private static final Logger log = LoggerFactory.getLogger(AchievementController.class);

    @Autowired
    private AchievementService achievementService;

    @Operation(summary = "获取用户所有成就", description = "获取用户的所有成就列表，包括已获得和未获得的")
    @GetMapping("/user/{userId}")
    public ResponseEntity<ApiResponse<List<Achievement>>> getUserAchievements(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId) {
        // Failure is reported with HTTP 400 through ResponseEntity.badRequest, so the status code
        // signals the error as well as the body. The AI controllers in this package leave the
        // status untouched.
        try {
            List<Achievement> achievements = achievementService.getUserAchievements(userId);
            return ResponseEntity.ok(ApiResponse.success(achievements, "获取用户成就成功"));
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and the same message is echoed
            // to the client in the error body.
            log.error("获取用户成就失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取用户成就失败: " + e.getMessage()));
        }
    }
}
