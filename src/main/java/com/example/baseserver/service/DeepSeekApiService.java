/*
 * Sends one user message to the DeepSeek chat-completions endpoint, preceded by a fixed system
 * prompt that describes a study assistant, and returns the text of the first reply choice. Model,
 * token limit, temperature, stream flag, API key and base URL all come from DeepSeekConfig.
 * sendMessage never throws: failures come back as one of two fixed apology strings, so callers
 * receive a string in every case.
 */
package com.example.baseserver.service;

import com.example.baseserver.config.DeepSeekConfig;
import com.example.baseserver.dto.DeepSeekRequest;
import com.example.baseserver.dto.DeepSeekResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * DeepSeek API服务类
 * 负责调用DeepSeek大模型API，为学习助手提供AI回答能力
 */
@Service
public class DeepSeekApiService {

    private static final Logger log = LoggerFactory.getLogger(DeepSeekApiService.class);

    @Autowired
    private DeepSeekConfig deepSeekConfig;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 发送消息到DeepSeek API并获取回复
     *
     * @param userMessage 用户消息
     * @return AI回复内容
     */
    public String sendMessage(String userMessage) {
        // The catch below covers building the request, the HTTP call and reading the reply; an
        // exception anywhere there yields the second apology text, while a reply without usable
        // choices yields the first.
        try {
            // 构建请求数据
            DeepSeekRequest request = DeepSeekRequest.builder()
                    .model(deepSeekConfig.getModel())
                    .messages(Arrays.asList(
                            DeepSeekRequest.Message.builder()
                                    .role("system")
                                    .content("你是一个智能学习助手，专门帮助用户解答学习相关的问题。请用简洁、准确、友好的语言回答用户的问题。")
                                    .build(),
                            DeepSeekRequest.Message.builder()
                                    .role("user")
                                    .content(userMessage)
                                    .build()
                    ))
                    .maxTokens(deepSeekConfig.getMaxTokens())
                    .temperature(deepSeekConfig.getTemperature())
                    .stream(deepSeekConfig.getStream())
                    .build();

            // 设置请求头
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // setBearerAuth writes the header as "Authorization: Bearer <apiKey>".
            headers.setBearerAuth(deepSeekConfig.getApiKey());

            HttpEntity<DeepSeekRequest> entity = new HttpEntity<>(request, headers);

            // 发送请求
            String url = deepSeekConfig.getBaseUrl() + "/chat/completions";
            log.info("发送请求到DeepSeek API: {}", url);

            ResponseEntity<DeepSeekResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    DeepSeekResponse.class
            );

            // Only the first choice is used; when that choice has a null message, reading its
            // content throws inside the try and ends in the catch branch.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                DeepSeekResponse deepSeekResponse = response.getBody();
                if (deepSeekResponse != null && deepSeekResponse.getChoices() != null 
                        && !deepSeekResponse.getChoices().isEmpty()) {
                    String aiResponse = deepSeekResponse.getChoices().get(0).getMessage().getContent();
                    log.info("DeepSeek API响应成功");
                    return aiResponse;
                }
            }

            // This is also reached for a 200 response whose choices are null or empty, in which
            // case the logged status is 200.
            log.error("DeepSeek API响应异常: {}", response.getStatusCode());
            return "抱歉，AI服务暂时不可用，请稍后再试。";

        } catch (Exception e) {
            log.error("调用DeepSeek API失败: {}", e.getMessage(), e);
            return "抱歉，AI服务出现错误，请稍后再试。";
        }
    }

}
