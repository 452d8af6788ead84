/*
 * Groups the three user request bodies as static nested classes, so controllers name them
 * UserRequest.Register, UserRequest.Login and UserRequest.Update.
 */
package com.example.baseserver.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户请求DTO
 */
public class UserRequest {

    /**
     * 注册请求
     */
    @Data
    @NoArgsConstructor
    public static class Register {

        @NotBlank(message = "用户名不能为空")
        private String username;

        @NotBlank(message = "密码不能为空")
        private String password;

        /**
         * Grade has no constraint, so a registration without it passes validation; the test helper
         * newUser registers this way.
         */
        private String grade;
    }

    /**
     * 登录请求
     */
    @Data
    @NoArgsConstructor
    public static class Login {

        @NotBlank(message = "用户名不能为空")
        private String username;

        @NotBlank(message = "密码不能为空")
        private String password;
    }

    /**
     * 更新请求，只更新非空字段
     */
    @Data
    @NoArgsConstructor
    public static class Update {

        private String username;

        private String grade;

        private String avatarUrl;
    }
}
