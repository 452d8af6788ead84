/*
 * Exposes study reports over HTTP under /api/study-reports: one POST asks StudyReportService to
 * build a report for a user and a goal, and three GETs read back the latest report, the latest
 * report for one goal, or all reports of a user. Each handler only forwards its parameters to the
 * service and wraps the result in ApiResponse. Any exception from the service is logged by its
 * message and turned into a 400 response whose error text carries that message, so service
 * failures never reach the client as a 500 from these methods.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.entity.StudyReport;
import com.example.baseserver.service.StudyReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学习报告控制器
 * 处理学习报告相关的HTTP请求
 */
@RestController
@RequestMapping("/api/study-reports")
@RequiredArgsConstructor
@Tag(name = "学习报告", description = "学习报告管理相关接口")
@Slf4j
public class StudyReportController {
    
    /**
     * Final field filled through the constructor that Lombok generates for
     * RequiredArgsConstructor; the controller keeps no other state.
     */
    private final StudyReportService studyReportService;
    
    /**
     * 生成学习报告
     */
    @Operation(summary = "生成学习报告", description = "为指定用户和目标生成学习报告")
    @PostMapping("/generate")
    public ResponseEntity<ApiResponse<StudyReport>> generateStudyReport(
            @Parameter(description = "用户ID", required = true) @RequestParam Long userId,
            @Parameter(description = "目标ID", required = true) @RequestParam Long goalId) {
        // userId and goalId are required query parameters, so Spring rejects a request missing
        // either one before this method runs.
        try {
            StudyReport report = studyReportService.generateStudyReport(userId, goalId);
            return ResponseEntity.ok(ApiResponse.success(report, "学习报告生成成功"));
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, so the cause of a failure must
            // be traced from that text alone.
            log.error("生成学习报告失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error("生成学习报告失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户最近的学习报告
     */
    @Operation(summary = "获取最近学习报告", description = "获取用户最近完成的学习报告")
    @GetMapping("/latest")
    public ResponseEntity<ApiResponse<StudyReport>> getLatestStudyReport(
            @Parameter(description = "用户ID", required = true) @RequestParam Long userId) {
        try {
            StudyReport report = studyReportService.getLatestStudyReport(userId);
            // Having no report yet counts as a normal outcome: the response is 200 with success
            // and null data rather than an error, so clients must check data for null.
            if (report == null) {
                return ResponseEntity.ok(ApiResponse.success(null, "暂无学习报告"));
            }
            return ResponseEntity.ok(ApiResponse.success(report, "获取学习报告成功"));
        } catch (Exception e) {
            log.error("获取学习报告失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error("获取学习报告失败: " + e.getMessage()));
        }
    }
    
    /**
     * 根据目标ID获取学习报告
     */
    @Operation(summary = "获取目标学习报告", description = "获取指定目标的最近学习报告")
    @GetMapping("/latest/goal/{goalId}")
    public ResponseEntity<ApiResponse<StudyReport>> getLatestStudyReportByGoal(
            @Parameter(description = "用户ID", required = true) @RequestParam Long userId,
            @Parameter(description = "目标ID", required = true) @PathVariable Long goalId) {
        // userId comes from the query string while goalId comes from the path, e.g. GET
        // /api/study-reports/latest/goal/7?userId=3 passes 3 and 7.
        try {
            StudyReport report = studyReportService.getLatestStudyReportByGoal(userId, goalId);
            if (report == null) {
                return ResponseEntity.ok(ApiResponse.success(null, "暂无该目标的学习报告"));
            }
            return ResponseEntity.ok(ApiResponse.success(report, "获取学习报告成功"));
        } catch (Exception e) {
            log.error("获取学习报告失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error("获取学习报告失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取用户的所有学习报告
     */
    @Operation(summary = "获取用户所有学习报告", description = "获取指定用户的所有学习报告列表")
    @GetMapping("/user/{userId}")
    public ResponseEntity<ApiResponse<List<StudyReport>>> getAllStudyReports(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId) {
        try {
            // The list is returned exactly as the service gives it, so its order is decided by the
            // service.
            List<StudyReport> reports = studyReportService.getAllStudyReports(userId);
            return ResponseEntity.ok(ApiResponse.success(reports, "获取学习报告列表成功"));
        } catch (Exception e) {
            log.error("获取学习报告列表失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error("获取学习报告列表失败: " + e.getMessage()));
        }
    }
    
}
