/*
 * Publishes one RestTemplate built by Spring Boot's RestTemplateBuilder; the chat test binds
 * MockRestServiceServer to this same bean to intercept its outbound calls.
 */
package com.example.baseserver.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 调用外部服务（Coze、DeepSeek）共用的RestTemplate
 */
@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
