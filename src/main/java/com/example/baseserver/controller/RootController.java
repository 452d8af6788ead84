/*
 * Answers three fixed GET endpoints that need no service or database: the root path with a welcome
 * map, /api with a hard-coded list of endpoint paths, and /health with a status and the current
 * server time. Each handler builds a fresh map per request and wraps it in ApiResponse.success
 * inside a 200 response. The class-level CrossOrigin with "*" lets browser pages from any origin
 * call them.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 根路径控制器
 * 提供API根路径的基本信息
 */
@RestController
@Tag(name = "系统信息", description = "系统基础信息API")
@CrossOrigin(origins = "*")
public class RootController {

    /**
     * API根路径
     * @return 系统基本信息
     */
    @GetMapping("/")
    @Operation(summary = "系统根路径", description = "返回系统基本信息")
    public ResponseEntity<ApiResponse<Map<String, Object>>> root() {
        // HashMap keeps no key order, so clients must read these fields by name and not by their
        // position in the JSON object.
        Map<String, Object> info = new HashMap<>();
        info.put("service", "AI Learning Assistant API");
        info.put("version", "1.0.0");
        info.put("status", "running");
        info.put("message", "Welcome to AI Learning Assistant API");
        
        return ResponseEntity.ok(ApiResponse.success(info, "系统运行正常"));
    }
    
    /**
     * API信息
     * @return API基本信息
     */
    @GetMapping("/api")
    @Operation(summary = "API信息", description = "返回API基本信息")
    public ResponseEntity<ApiResponse<Map<String, Object>>> apiInfo() {
        Map<String, Object> apiInfo = new HashMap<>();
        apiInfo.put("name", "AI Learning Assistant API");
        apiInfo.put("version", "1.0.0");
        // The endpoint list is written by hand, so adding or renaming a controller does not change
        // it. Jackson writes the array as a JSON array of strings.
        apiInfo.put("endpoints", new String[]{
            "/api/goals - 学习目标管理",
            "/api/users - 用户管理", 
            "/api/achievements - 成就管理",
            "/api/study-stats - 学习统计",
            "/api/ai-chat - AI聊天",
            "/api/coze-workflow - Coze工作流"
        });
        
        return ResponseEntity.ok(ApiResponse.success(apiInfo, "API信息获取成功"));
    }
    
    /**
     * 健康状态
     * @return 健康状态信息
     */
    @GetMapping("/health")
    @Operation(summary = "健康检查", description = "检查服务健康状态")
    public ResponseEntity<ApiResponse<Map<String, String>>> health() {
        Map<String, String> health = new HashMap<>();
        health.put("status", "UP");
        // LocalDateTime.toString gives ISO-8601 local time in the server's default zone with no
        // offset, so a reader in another zone cannot convert it exactly.
        health.put("timestamp", LocalDateTime.now().toString());
        
        return ResponseEntity.ok(ApiResponse.success(health, "服务健康"));
    }
}
