/*
 * Drives one chat turn through the HTTP API while a mock server answers the outbound completions
 * call, then checks what the history endpoints return.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import java.time.LocalDate;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AiChatApiTest extends ApiTestSupport {

    @Autowired
    private RestTemplate restTemplate;

    @Test
    void chatStoresBothMessagesAndHistoryReturnsThem() throws Exception {
        // Binding to the application's own RestTemplate bean reroutes its calls to this mock, so
        // no network request leaves the test.
        MockRestServiceServer deepSeek = MockRestServiceServer.bindTo(restTemplate).build();
        // The request must hit the base URL plus /chat/completions with the configured model and a
        // 1000-token limit. messages[1] must be the user's text, so one message precedes it.
        deepSeek.expect(requestTo("http://deepseek.test/chat/completions"))
                .andExpect(header("Authorization", "Bearer "))
                .andExpect(jsonPath("$.model").value("deepseek-chat"))
                .andExpect(jsonPath("$.max_tokens").value(1000))
                .andExpect(jsonPath("$.messages[1].content").value("什么是质数？"))
                .andRespond(withSuccess("{\"id\":\"x\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"只有1和它本身两个因数的数。\"}}]}",
                        MediaType.APPLICATION_JSON));

        JsonNode reply = ok(post("/api/ai/chat"), Map.of("userId", 4, "content", "什么是质数？")).get("data");
        assertThat(reply.get("content").asText()).isEqualTo("只有1和它本身两个因数的数。");
        assertThat(reply.get("type").asText()).isEqualTo("ai");
        // Fails unless the expected request was actually made.
        deepSeek.verify();

        // Both the question and the AI reply are stored as history rows.
        assertThat(get("/api/ai/chat/history/4").get("data").findValuesAsText("content"))
                .containsExactlyInAnyOrder("什么是质数？", "只有1和它本身两个因数的数。");
        // The date parameter accepts the words today and yesterday as well as an ISO date in
        // LocalDate.toString() form.
        assertThat(get("/api/ai/chat/history/4/date?date=today").get("data")).hasSize(2);
        assertThat(get("/api/ai/chat/history/4/date?date=" + LocalDate.now()).get("data")).hasSize(2);
        assertThat(get("/api/ai/chat/history/4/date?date=yesterday").get("data")).isEmpty();

        // A whitespace-only message fails validation with 400, and the count that stays at 2 shows
        // nothing was stored.
        call(post("/api/ai/chat"), Map.of("userId", 4, "content", " "), status().isBadRequest());
        assertThat(get("/api/ai/chat/history/4").get("data")).hasSize(2);
    }
}
