/*
 * Binds the deepseek.* configuration properties onto this bean through Spring's relaxed binding,
 * so for example deepseek.base-url fills baseUrl and deepseek.max-tokens fills maxTokens.
 */
package com.example.baseserver.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * DeepSeek API配置，绑定 deepseek.* 配置项
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "deepseek")
public class DeepSeekConfig {

    private String apiKey;

    private String baseUrl;

    private String model;

    private Integer maxTokens;

    private Double temperature;

    private Boolean stream;
}
