/*
 * Builds the client view of a user from the User entity.
 */
package com.example.baseserver.dto;

import com.example.baseserver.entity.User;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户信息DTO，不含密码
 */
@Data
@NoArgsConstructor
public class UserDTO {

    private Long userId;

    private String username;

    private String grade;

    private String avatarUrl;

    /**
     * Copies four fields by hand; a null user throws NullPointerException, so callers must load
     * the entity first.
     */
    public static UserDTO fromUser(User user) {
        UserDTO dto = new UserDTO();
        dto.setUserId(user.getUserId());
        dto.setUsername(user.getUsername());
        dto.setGrade(user.getGrade());
        dto.setAvatarUrl(user.getAvatarUrl());
        return dto;
    }
}
