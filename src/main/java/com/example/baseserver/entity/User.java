/*
 * Maps one account to table users; the schema requires username and password and keeps usernames
 * unique.
 */
package com.example.baseserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户实体（表名避开H2保留字 user）
 */
@Entity
@Table(name = "users")
@Data
@NoArgsConstructor
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "username", nullable = false, unique = true)
    private String username;

    /**
     * Required in the schema, but UserDTO leaves it out of the client view.
     */
    @Column(name = "password", nullable = false)
    private String password;

    /**
     * Optional, so registration may omit it.
     */
    @Column(name = "grade")
    private String grade;

    @Column(name = "avatar_url")
    private String avatarUrl;
}
