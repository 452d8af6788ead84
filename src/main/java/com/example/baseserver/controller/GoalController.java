/*
 * Exposes query and command endpoints for learning goals under /api/goals, each a thin wrapper
 * that delegates to GoalService and wraps the result in ApiResponse. Every handler follows the
 * same pattern: call the service, return 200 with ApiResponse.success, or catch any exception and
 * return 500 with ApiResponse.error carrying the exception message. Because of this, not-found or
 * bad-input exceptions thrown by the service are also reported as 500. GoalService is the only
 * collaborator and the controller keeps no per-request state. The "*" CrossOrigin setting lets
 * browser clients from any origin call these endpoints.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.GoalDTO;
import com.example.baseserver.dto.GoalRequest;
import com.example.baseserver.dto.GoalStatisticsDTO;
import com.example.baseserver.service.GoalService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学习目标控制器
 * 处理学习目标相关的API请求
 */
@RestController
@RequestMapping("/api/goals")
@Tag(name = "学习目标管理", description = "学习目标相关的API接口")
@CrossOrigin(origins = "*")
public class GoalController {

    /**
     * Only createGoal, getUserGoalStatistics, getGoalById and deleteGoal log; the other handlers
     * return errors without logging them.
     */
    private static final Logger logger = LoggerFactory.getLogger(GoalController.class);
    
    /**
     * Field injection: Spring sets this after construction, so an instance created with new
     * outside the container has a null service and every handler would return 500.
     */
    @Autowired
    private GoalService goalService;

    /**
     * 创建学习目标
     * @param goalRequest 目标请求对象
     * @return 创建成功的目标信息
     */
    @PostMapping
    @Operation(summary = "创建学习目标", description = "用户创建新的学习目标")
    public ResponseEntity<ApiResponse<GoalDTO>> createGoal(
            @Valid @RequestBody GoalRequest goalRequest) {
        // Logs the whole request through its toString. Validation errors from @Valid are raised
        // before this body runs, so they never reach the catch block below.
        logger.info("收到创建目标请求: {}", goalRequest);
        try {
            logger.debug("开始调用goalService.createGoal方法");
            // goalId is read from the returned DTO for logging, so a null return throws inside the
            // try and is reported as a 500.
            GoalDTO goalDTO = goalService.createGoal(goalRequest);
            logger.info("目标创建成功，goalId: {}", goalDTO.getGoalId());
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标创建成功"));
        } catch (Exception e) {
            logger.error("目标创建失败", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("目标创建失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户今日目标
     * @param userId 用户ID
     * @return 今日目标列表
     */
    @GetMapping("/user/{userId}/today")
    @Operation(summary = "获取用户今日目标", description = "获取用户今天创建的目标")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getTodayGoalsByUserId(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        try {
            // Which goals count as today's is decided entirely by the service.
            List<GoalDTO> goals = goalService.getTodayGoalsByUserId(userId);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取今日目标成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取今日目标失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户指定周目标
     * @param userId 用户ID
     * @param weekOffset 周偏移量（0为本周，-1为上周，-2为上上周）
     * @return 指定周的目标列表
     */
    @GetMapping("/user/{userId}/week/{weekOffset}")
    @Operation(summary = "获取用户指定周目标", description = "获取用户指定周的目标，weekOffset为0表示本周，-1表示上周，-2表示上上周")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getWeekGoalsByUserId(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "周偏移量，0为本周，-1为上周，-2为上上周") @PathVariable Integer weekOffset) {
        try {
            // weekOffset is passed unchanged with no range check here, so any integer reaches the
            // service; a non-numeric path segment is rejected by Spring before this method runs.
            List<GoalDTO> goals = goalService.getWeekGoalsByUserId(userId, weekOffset);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取目标成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标失败: " + e.getMessage()));
        }
    }

    /**
     * 根据用户ID和日期范围获取目标列表
     * @param userId 用户ID
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 目标列表
     */
    @GetMapping("/user/{userId}/daterange")
    @Operation(summary = "根据日期范围获取目标", description = "根据用户ID和日期范围获取目标列表")
    public ResponseEntity<ApiResponse<List<GoalDTO>>> getGoalsByDateRange(
            @Parameter(description = "用户ID") @PathVariable Long userId,
            @Parameter(description = "开始日期，格式：yyyy-MM-dd") @RequestParam String startDate,
            @Parameter(description = "结束日期，格式：yyyy-MM-dd") @RequestParam String endDate) {
        try {
            // Dates stay raw strings here; parsing and the yyyy-MM-dd format are left to the
            // service, and a malformed date surfaces only as whatever exception it throws, turned
            // into a 500.
            List<GoalDTO> goals = goalService.getGoalsByUserIdAndDateRange(userId, startDate, endDate);
            return ResponseEntity.ok(ApiResponse.success(goals, "获取目标列表成功"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标列表失败: " + e.getMessage()));
        }
    }

    /**
     * 开始执行目标
     * @param goalId 目标ID
     * @return 更新后的目标信息
     */
    @PostMapping("/{goalId}/start")
    @Operation(summary = "开始执行目标", description = "将目标状态设置为进行中")
    public ResponseEntity<ApiResponse<GoalDTO>> startGoal(
            @Parameter(description = "目标ID") @PathVariable Long goalId) {
        try {
            // The status change to in progress is performed by the service; the updated DTO it
            // returns is sent back as is.
            GoalDTO goalDTO = goalService.startGoal(goalId);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "目标已开始执行"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("开始执行目标失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户目标统计信息
     * @param userId 用户ID
     * @return 目标统计信息
     */
    @GetMapping("/user/{userId}/statistics")
    @Operation(summary = "获取用户目标统计信息", description = "获取用户的总目标数量、已完成数量和完成率")
    public ResponseEntity<ApiResponse<GoalStatisticsDTO>> getUserGoalStatistics(
            @Parameter(description = "用户ID") @PathVariable Long userId) {
        logger.info("收到获取用户[{}]目标统计信息请求", userId);
        try {
            // Total, completed count and completion rate are all computed by the service.
            GoalStatisticsDTO statistics = goalService.getUserGoalStatistics(userId);
            logger.info("用户[{}]目标统计信息获取成功", userId);
            return ResponseEntity.ok(ApiResponse.success(statistics, "获取目标统计信息成功"));
        } catch (Exception e) {
            logger.error("获取用户[{}]目标统计信息失败: {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标统计信息失败: " + e.getMessage()));
        }
    }

    /**
     * 根据目标ID获取目标详情
     * @param goalId 目标ID
     * @return 目标详情
     */
    @GetMapping("/{goalId}")
    @Operation(summary = "获取目标详情", description = "根据目标ID获取目标的详细信息")
    public ResponseEntity<ApiResponse<GoalDTO>> getGoalById(
            @Parameter(description = "目标ID", required = true) @PathVariable Long goalId) {
        logger.info("收到获取目标详情请求: goalId={}", goalId);
        try {
            // "/{goalId}" has a single path segment, so it does not collide with the
            // "/user/{userId}/..." routes.
            GoalDTO goalDTO = goalService.getGoalById(goalId);
            logger.info("成功获取目标[{}]详情", goalId);
            return ResponseEntity.ok(ApiResponse.success(goalDTO, "获取目标详情成功"));
        } catch (Exception e) {
            logger.error("获取目标[{}]详情失败: {}", goalId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("获取目标详情失败: " + e.getMessage()));
        }
    }

    /**
     * 删除目标
     * @param goalId 目标ID
     * @return 删除结果
     */
    @DeleteMapping("/{goalId}")
    @Operation(summary = "删除目标", description = "删除指定的学习目标")
    public ResponseEntity<ApiResponse<Void>> deleteGoal(
            @Parameter(description = "目标ID", required = true) @PathVariable Long goalId) {
        logger.info("收到删除目标请求: goalId={}", goalId);
        try {
            // The service returns nothing, so the success response carries null data with only a
            // message.
            goalService.deleteGoal(goalId);
            logger.info("目标[{}]删除成功", goalId);
            return ResponseEntity.ok(ApiResponse.success(null, "目标删除成功"));
        } catch (Exception e) {
            logger.error("删除目标[{}]失败: {}", goalId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(ApiResponse.error("删除目标失败: " + e.getMessage()));
        }
    }

}
