/*
 * Serves user registration, login, lookup, listing and partial update under /api/users, handing
 * each operation to UserService and wrapping its result in an ApiResponse. Each of the five
 * handlers follows one pattern: it calls the service and replies 200 with a success envelope and a
 * fixed message, or it catches any exception, logs its message and replies 400 with an error
 * envelope carrying that message. Register and login bodies are validated before the handler body
 * runs, so Spring refuses a blank username or password before the service sees it.
 */
package com.example.baseserver.controller;

import com.example.baseserver.dto.ApiResponse;
import com.example.baseserver.dto.UserDTO;
import com.example.baseserver.dto.UserRequest;
import com.example.baseserver.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * 用户管理控制器
 */
@RestController
@RequestMapping("/api/users")
@Tag(name = "用户管理", description = "用户注册、登录和信息管理接口")
@CrossOrigin(origins = "*")
public class UserController {

    /**
     * Only the exception message is logged, so these failures leave no stack trace in the log.
     */
    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    private final UserService userService;

    /**
     * 用户注册
     */
    @PostMapping("/register")
    @Operation(summary = "用户注册", description = "使用用户名、密码和年级注册新用户")
    public ResponseEntity<ApiResponse<UserDTO>> register(@Valid @RequestBody UserRequest.Register request) {
        try {
            UserDTO user = userService.register(request);
            return ResponseEntity.ok(ApiResponse.success(user, "注册成功"));
        } catch (Exception e) {
            // Catching Exception turns every failure, whatever its cause, into 400 rather than 404
            // or 500.
            log.error("用户注册失败: {}", e.getMessage());
            // The exception's own message becomes the client-facing message, so the service's
            // error texts are part of this API.
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 用户登录
     */
    @PostMapping("/login")
    @Operation(summary = "用户登录", description = "使用用户名和密码登录")
    public ResponseEntity<ApiResponse<UserDTO>> login(@Valid @RequestBody UserRequest.Login request) {
        try {
            UserDTO user = userService.login(request);
            return ResponseEntity.ok(ApiResponse.success(user, "登录成功"));
        } catch (Exception e) {
            log.error("用户登录失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 获取用户信息
     */
    @GetMapping("/{userId}")
    @Operation(summary = "获取用户信息", description = "根据用户ID获取用户信息")
    public ResponseEntity<ApiResponse<UserDTO>> getUserById(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId) {
        // A non-numeric userId fails path conversion in Spring before this method runs, so it
        // never reaches this catch.
        try {
            UserDTO user = userService.getUserById(userId);
            return ResponseEntity.ok(ApiResponse.success(user, "获取用户信息成功"));
        } catch (Exception e) {
            log.error("获取用户信息失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 获取所有用户
     */
    @GetMapping
    @Operation(summary = "获取用户列表", description = "获取所有用户")
    public ResponseEntity<ApiResponse<List<UserDTO>>> getAllUsers() {
        try {
            // The whole list goes back in one response, with no paging.
            List<UserDTO> users = userService.getAllUsers();
            return ResponseEntity.ok(ApiResponse.success(users, "获取用户列表成功"));
        } catch (Exception e) {
            log.error("获取用户列表失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 更新用户信息
     */
    @PutMapping("/{userId}")
    @Operation(summary = "更新用户信息", description = "更新用户名、年级和头像，只更新提供的字段")
    public ResponseEntity<ApiResponse<UserDTO>> updateUser(
            @Parameter(description = "用户ID", required = true) @PathVariable Long userId,
            @RequestBody UserRequest.Update request) {
        // This body has no @Valid, so an empty JSON object is accepted and reaches the service
        // with every field null.
        try {
            UserDTO user = userService.updateUser(userId, request);
            return ResponseEntity.ok(ApiResponse.success(user, "用户信息更新成功"));
        } catch (Exception e) {
            log.error("更新用户信息失败: {}", e.getMessage());
            return ResponseEntity.badRequest().body(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * Constructor injection keeps the service field final; Spring supplies the UserService bean.
     */
    public UserController(final UserService userService) {
        this.userService = userService;
    }
}
