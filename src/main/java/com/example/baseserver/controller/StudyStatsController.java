/*
 * Serves weekly study statistics under /api/study-stats by forwarding each request to
 * StudyStatsService: the current week, a week picked by offset or by date, an update started by
 * POST, and a list of recent weeks. Every handler catches any exception, logs its message and
 * returns 400 with an ApiResponse error, while a non-null result is wrapped in ApiResponse.success
 * with a 200. The by-date lookup is the one handler that reports a missing result as an error
 * body, and it still sends status 200.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.entity.StudyStats;
import com.example.baseserver.service.StudyStatsService;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学习统计控制器
 * 处理学习统计和分析相关的请求
 */
@RestController
@RequestMapping("/api/study-stats")
@Tag(name = "学习统计管理", description = "学习统计相关接口")
public class StudyStatsController {

    /**
     * Declared by hand with SLF4J, so log output here goes to a logger named after this class.
     */
    private static final Logger log = LoggerFactory.getLogger(StudyStatsController.class);

    /**
     * Field injection: if the class is built with new outside Spring, as in a plain unit test, the
     * service is null, and the resulting NullPointerException is caught and returned as a 400.
     */
    @Autowired
    private StudyStatsService studyStatsService;

    /**
     * 获取用户当前周的学习统计
     */
    @GetMapping("/current-week/{userId}")
    @Operation(summary = "获取当前周学习统计", description = "获取用户当前周的学习统计数据")
    public ResponseEntity<ApiResponse<StudyStats>> getCurrentWeekStats(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId) {
        
        try {
            StudyStats stats = studyStatsService.getCurrentWeekStats(userId);
            return ResponseEntity.ok(ApiResponse.success(stats, "获取当前周学习统计成功"));
            
        } catch (Exception e) {
            log.error("获取当前周学习统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                .body(ApiResponse.error("获取当前周学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 根据用户ID获取当前学习统计
     */
    @GetMapping("/user/{userId}/current")
    @Operation(summary = "获取当前学习统计", description = "获取用户当前的学习统计数据")
    public ResponseEntity<ApiResponse<StudyStats>> getCurrentStats(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId,
            @Parameter(description = "周偏移量，0表示本周，-1表示上周，-2表示上上周") 
            @RequestParam(defaultValue = "0") int weekOffset) {
        
        try {
            StudyStats stats;
            // Offset 0 goes through the same service call as /current-week, so both paths give the
            // same data. Any other value, e.g. -1 for the previous week or -2 for the week before
            // that, goes to getWeekStatsWithOffset. Positive values are not rejected here and are
            // passed on unchanged.
            if (weekOffset == 0) {
                stats = studyStatsService.getCurrentWeekStats(userId);
            } else {
                stats = studyStatsService.getWeekStatsWithOffset(userId, weekOffset);
            }
            return ResponseEntity.ok(ApiResponse.success(stats, "获取学习统计成功"));
            
        } catch (Exception e) {
            log.error("获取学习统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                .body(ApiResponse.error("获取学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 根据日期获取学习统计
     */
    @GetMapping("/user/{userId}/by-date")
    @Operation(summary = "根据日期获取学习统计", description = "根据指定日期查找对应周的学习统计数据")
    public ResponseEntity<ApiResponse<StudyStats>> getStatsByDate(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId,
            @Parameter(description = "查询日期，格式：yyyy-MM-dd", required = true) 
            @RequestParam String date) {
        
        try {
            // The date string is passed through unparsed, so checking the yyyy-MM-dd format is
            // left to the service. If the service throws on a bad date, the catch below turns that
            // into a 400.
            StudyStats stats = studyStatsService.getStatsByDate(userId, date);
            // A null result means the week holding that date has no statistics. This answers 200
            // with an error body, unlike the report endpoints that answer success with null data,
            // so clients must check the body's flag rather than the HTTP status.
            if (stats == null) {
                return ResponseEntity.ok(ApiResponse.error("该周未进行学习"));
            }
            return ResponseEntity.ok(ApiResponse.success(stats, "获取学习统计成功"));
            
        } catch (Exception e) {
            log.error("根据日期获取学习统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                .body(ApiResponse.error("根据日期获取学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 更新用户的学习统计
     */
    @PostMapping("/update/{userId}")
    @Operation(summary = "更新学习统计", description = "更新用户的学习统计数据")
    public ResponseEntity<ApiResponse<StudyStats>> updateStudyStats(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId) {
        
        try {
            // Takes no request body; the user id from the path is the only input the service gets
            // for the update.
            StudyStats stats = studyStatsService.updateStudyStats(userId);
            return ResponseEntity.ok(ApiResponse.success(stats, "更新学习统计成功"));
            
        } catch (Exception e) {
            log.error("更新学习统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                .body(ApiResponse.error("更新学习统计失败: " + e.getMessage()));
        }
    }

    /**
     * 获取用户最近几周的学习统计数据
     */
    @GetMapping("/recent-weeks/{userId}")
    @Operation(summary = "获取最近几周学习统计", description = "获取用户最近几周的学习统计数据")
    public ResponseEntity<ApiResponse<List<StudyStats>>> getRecentWeeksStats(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId,
            @Parameter(description = "周数", required = false) @RequestParam(defaultValue = "4") int weeks) {
        
        try {
            // weeks defaults to 4 when omitted. It is not range-checked here, so zero or negative
            // values go to the service unchanged.
            List<StudyStats> statsList = studyStatsService.getRecentWeeksStats(userId, weeks);
            return ResponseEntity.ok(ApiResponse.success(statsList, "获取最近几周学习统计成功"));
            
        } catch (Exception e) {
            log.error("获取最近几周学习统计失败: {}", e.getMessage());
            return ResponseEntity.badRequest()
                .body(ApiResponse.error("获取最近几周学习统计失败: " + e.getMessage()));
        }
    }
}
