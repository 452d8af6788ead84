/*
 * Serves answer records over HTTP under /api/user-answers: submitting an answer, listing a user's
 * answers (all, per goal, most recent or by date range), statistics, single-record lookup, and
 * bulk deletion by user or by goal. Each handler passes its path and query values straight to
 * UserAnswerService and wraps the result in ApiResponse.success with a fixed message. Errors
 * follow two schemes. submitAnswer sends invalid-argument failures back as 400 with the service's
 * message and all others as 500 with a generic message. Every other handler maps any exception to
 * 400 with the exception message appended.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.AnswerStatisticsDTO;
import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.SubmitAnswerRequest;
import com.example.baseserver.dto.UserAnswerDTO;
import com.example.baseserver.service.UserAnswerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户答题记录控制器
 */
@RestController
@RequestMapping("/api/user-answers")
@Tag(name = "用户答题记录", description = "用户答题记录管理相关接口")
public class UserAnswerController {

    private static final Logger log = LoggerFactory.getLogger(UserAnswerController.class);

    /**
     * Final and set only by the constructor; every handler shares this one service, and the
     * controller keeps no other state.
     */
    private final UserAnswerService userAnswerService;

    /**
     * 提交答案
     */
    @PostMapping("/submit")
    @Operation(summary = "提交答案", description = "用户提交题目答案")
    public ResponseEntity<ApiResponse<UserAnswerDTO>> submitAnswer(
            @Parameter(description = "提交答案请求", required = true)
            @Valid @RequestBody SubmitAnswerRequest request) {

        // The IllegalArgumentException catch must come before the Exception catch because it is a
        // subclass; in the reverse order the compiler rejects it as unreachable.
        try {
            UserAnswerDTO result = userAnswerService.submitAnswer(request);
            return ResponseEntity.ok(ApiResponse.success(result, "答案提交成功"));
        } catch (IllegalArgumentException e) {
            // Logged at warn level without a stack trace; the service's message is sent to the
            // client unchanged as the 400 body.
            log.warn("提交答案参数错误: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            // The exception is the trailing argument here, so SLF4J logs its stack trace, but the
            // client gets only a fixed message and never the exception text.
            log.error("提交答案失败: {}", e.getMessage(), e);
            return ResponseEntity.status(500).body(ApiResponse.error("系统内部错误，请稍后重试"));
        }
    }

    /**
     * 获取用户答题记录
     */
    @GetMapping("/user/{userId}")
    @Operation(summary = "获取用户答题记录", description = "获取指定用户的所有答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getUserAnswers(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId) {

        // Unlike submitAnswer, any failure here returns 400, whether it comes from bad input or a
        // server fault. With one placeholder and one argument, SLF4J logs only the message and no
        // stack trace. The remaining handlers follow the same scheme.
        try {
            List<UserAnswerDTO> answers = userAnswerService.getUserAnswers(userId);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取答题记录成功"));
        } catch (Exception e) {
            log.error("获取用户答题记录失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户在指定目标的答题记录
     */
    @GetMapping("/user/{userId}/goal/{goalId}")
    @Operation(summary = "获取目标答题记录", description = "获取用户在指定目标下的答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getUserAnswersByGoal(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId,
            @Parameter(description = "目标ID", required = true)
            @PathVariable Long goalId) {

        try {
            List<UserAnswerDTO> answers = userAnswerService.getUserAnswersByGoal(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取目标答题记录成功"));
        } catch (Exception e) {
            log.error("获取目标答题记录失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取目标答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户最近答题记录
     */
    @GetMapping("/user/{userId}/recent")
    @Operation(summary = "获取最近答题记录", description = "获取用户最近的答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getRecentAnswers(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId,
            @Parameter(description = "限制数量", required = false)
            @RequestParam(defaultValue = "10") int limit) {

        // limit becomes 10 when the query parameter is absent. A non-numeric value fails
        // conversion in Spring before this method runs, so this catch never sees it. Zero or
        // negative values are passed to the service unchecked.
        try {
            List<UserAnswerDTO> answers = userAnswerService.getRecentAnswers(userId, limit);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取最近答题记录成功"));
        } catch (Exception e) {
            log.error("获取最近答题记录失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取最近答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户答题统计
     */
    @GetMapping("/user/{userId}/statistics")
    @Operation(summary = "获取答题统计", description = "获取用户的答题统计信息")
    public ResponseEntity<ApiResponse<AnswerStatisticsDTO>> getUserStatistics(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId) {

        try {
            AnswerStatisticsDTO statistics = userAnswerService.getUserStatistics(userId);
            return ResponseEntity.ok(ApiResponse.success(statistics, "获取答题统计成功"));
        } catch (Exception e) {
            log.error("获取答题统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取答题统计失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户在指定目标的统计
     */
    @GetMapping("/user/{userId}/goal/{goalId}/statistics")
    @Operation(summary = "获取目标答题统计", description = "获取用户在指定目标下的答题统计信息")
    public ResponseEntity<ApiResponse<AnswerStatisticsDTO>> getUserStatisticsByGoal(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId,
            @Parameter(description = "目标ID", required = true)
            @PathVariable Long goalId) {

        try {
            AnswerStatisticsDTO statistics = userAnswerService.getUserStatisticsByGoal(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(statistics, "获取目标答题统计成功"));
        } catch (Exception e) {
            log.error("获取目标答题统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取目标答题统计失败: " + e.getMessage()));
        }
    }

    /**
     * 按时间范围获取答题记录
     */
    @GetMapping("/user/{userId}/date-range")
    @Operation(summary = "按时间范围获取答题记录", description = "获取用户在指定时间范围内的答题记录")
    public ResponseEntity<ApiResponse<List<UserAnswerDTO>>> getUserAnswersByDateRange(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId,
            @Parameter(description = "开始日期", required = true)
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate startDate,
            @Parameter(description = "结束日期", required = true)
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate endDate) {

        // Both dates are required and parsed as ISO-8601 dates (year-month-day); Spring rejects a
        // missing or malformed date before this method runs. Nothing here checks that startDate is
        // not after endDate. That ordering, and whether the range is inclusive, is left to the
        // service.
        try {
            List<UserAnswerDTO> answers = userAnswerService.getUserAnswersByDateRange(userId, startDate, endDate);
            return ResponseEntity.ok(ApiResponse.success(answers, "获取时间范围答题记录成功"));
        } catch (Exception e) {
            log.error("获取时间范围答题记录失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取时间范围答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 获取答题记录详情
     */
    @GetMapping("/{answerId}")
    @Operation(summary = "获取答题记录详情", description = "获取指定答题记录的详细信息")
    public ResponseEntity<ApiResponse<UserAnswerDTO>> getAnswerDetail(
            @Parameter(description = "答题记录ID", required = true)
            @PathVariable Long answerId) {

        // Only a GET with a single segment after /api/user-answers lands here; for example,
        // /api/user-answers/42 gives answerId 42, while /user/42 matches getUserAnswers instead. A
        // segment that is not a number fails Long conversion before this method runs.
        try {
            UserAnswerDTO answer = userAnswerService.getAnswerDetail(answerId);
            return ResponseEntity.ok(ApiResponse.success(answer, "获取答题记录详情成功"));
        } catch (Exception e) {
            log.error("获取答题记录详情失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("获取答题记录详情失败: " + e.getMessage()));
        }
    }

    /**
     * 删除用户答题记录
     */
    @DeleteMapping("/user/{userId}")
    @Operation(summary = "删除用户答题记录", description = "删除指定用户的所有答题记录")
    public ResponseEntity<ApiResponse<Void>> deleteUserAnswers(
            @Parameter(description = "用户ID", required = true)
            @PathVariable Long userId) {

        // The data is null because the type is Void. Success depends only on the service call not
        // throwing, and the response does not report how many records were removed.
        try {
            userAnswerService.deleteUserAnswers(userId);
            return ResponseEntity.ok(ApiResponse.success(null, "删除用户答题记录成功"));
        } catch (Exception e) {
            log.error("删除用户答题记录失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("删除用户答题记录失败: " + e.getMessage()));
        }
    }

    /**
     * 删除目标答题记录
     */
    @DeleteMapping("/goal/{goalId}")
    @Operation(summary = "删除目标答题记录", description = "删除指定目标的所有答题记录")
    public ResponseEntity<ApiResponse<Void>> deleteGoalAnswers(
            @Parameter(description = "目标ID", required = true)
            @PathVariable Long goalId) {

        // The path carries only the goal ID, so this layer applies no user scoping to the
        // deletion; the same null-data success response is returned.
        try {
            userAnswerService.deleteGoalAnswers(goalId);
            return ResponseEntity.ok(ApiResponse.success(null, "删除目标答题记录成功"));
        } catch (Exception e) {
            log.error("删除目标答题记录失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                    .body(ApiResponse.error("删除目标答题记录失败: " + e.getMessage()));
        }
    }

    public UserAnswerController(final UserAnswerService userAnswerService) {
        this.userAnswerService = userAnswerService;
    }
}
