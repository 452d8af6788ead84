/*
 * Tests question generation through the workflow service by answering its HTTP calls with a
 * MockRestServiceServer bound to the application's RestTemplate. Each test queues the workflow's
 * reply, posts a generation request and then reads what was stored under the goal. The workflow
 * reply carries its question list as a JSON string inside the "data" field, so the tests serialize
 * the list first and embed the resulting text. The cases are storing and listing, one question
 * failing to store, the test endpoint, and a request without a goal or with a workflow error code.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class QuestionGenerationApiTest extends ApiTestSupport {

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Replaced before every test, so expectations queued in one test do not carry into the next.
     */
    private MockRestServiceServer coze;

    @BeforeEach
    void bindCoze() {
        // Binding swaps the RestTemplate's request factory, so the application's calls through
        // this bean are answered by the expectations queued here instead of going over the
        // network.
        coze = MockRestServiceServer.bindTo(restTemplate).build();
    }

    /**
     * Queues one expected call to the workflow URL with the reply it gets; by default the
     * expectations must be met in the order they were queued, once each.
     */
    private void cozeAnswers(Map<String, Object> body) throws Exception {
        coze.expect(requestTo("http://coze.test/v1/workflow/run"))
                .andRespond(withSuccess(objectMapper.writeValueAsString(body), MediaType.APPLICATION_JSON));
    }

    private Map<String, Object> request(Long goalId) {
        // Map.of rejects null values, so a request without a goal needs its own map instead of a
        // null goalId entry.
        return goalId == null
                ? Map.of("userId", 3, "type", "选择题", "difficulty", "简单", "totalQuantity", 2, "knowledgePoint", "加法")
                : Map.of("userId", 3, "type", "选择题", "difficulty", "简单", "totalQuantity", 2, "knowledgePoint", "加法", "goalId", goalId);
    }

    @Test
    void generatedQuestionsAreStoredUnderTheGoalAndListed() throws Exception {
        long goalId = ok(post("/api/goals"), Map.of("userId", 3, "goalType", "DAILY", "goalContent", "加法"))
                .at("/data/goalId").asLong();
        String output = objectMapper.writeValueAsString(Map.of("output", List.of(
                Map.of("question", "1 + 2 = ?", "options", List.of("2", "3"), "answer", "3", "knowledge_point", "加法"),
                Map.of("question", "2 + 2 = ____", "answer", "4", "difficulty", "中等", "explanation", "2加2"))));
        // Besides replying, this expectation checks that the request's total quantity and
        // knowledge point reach the workflow in snake_case under parameters.input.
        coze.expect(requestTo("http://coze.test/v1/workflow/run"))
                .andExpect(jsonPath("$.parameters.input.total_quantity").value(2))
                .andExpect(jsonPath("$.parameters.input.knowledge_point").value("加法"))
                .andRespond(withSuccess(objectMapper.writeValueAsString(Map.of("code", 0, "data", output)),
                        MediaType.APPLICATION_JSON));

        JsonNode generated = ok(post("/api/coze/generate-questions"), request(goalId));
        assertThat(generated.get("success").asBoolean()).isTrue();
        assertThat(generated.get("questions").findValuesAsText("goalId")).containsOnly(String.valueOf(goalId));

        JsonNode listed = get("/api/ai/questions/" + goalId).get("data");
        assertThat(listed).hasSize(2);
        // The first question has options, so it is stored as 选择题 with its options kept as JSON
        // array text; the second has none and is stored as 填空题.
        assertThat(listed.get(0).get("contentType").asText()).isEqualTo("选择题");
        assertThat(listed.get(0).get("options").toString()).isEqualTo("[\"2\",\"3\"]");
        assertThat(listed.get(1).get("contentType").asText()).isEqualTo("填空题");
        // The second question carries its own difficulty, which is kept; the first has none and
        // takes 简单 from the request.
        assertThat(listed.get(1).get("difficulty").asText()).isEqualTo("中等");
        assertThat(listed.get(0).get("difficulty").asText()).isEqualTo("简单");
        // Fails if the queued workflow call was never made.
        coze.verify();
    }

    @Test
    void aQuestionThatCannotBeStoredLeavesTheOthersStored() throws Exception {
        long goalId = ok(post("/api/goals"), Map.of("userId", 3, "goalType", "DAILY", "goalContent", "加法"))
                .at("/data/goalId").asLong();
        String output = objectMapper.writeValueAsString(Map.of("output", List.of(
                Map.of("question", "1 + 1 = ?", "answer", "2"),
                Map.of("question", "2 + 2 = ?", "answer", "4", "knowledge_point", "加".repeat(300)))));
        cozeAnswers(Map.of("code", 0, "data", output));

        JsonNode generated = ok(post("/api/coze/generate-questions"), request(goalId));
        assertThat(generated.get("questions").findValuesAsText("content")).containsExactly("1 + 1 = ?");
        assertThat(get("/api/ai/questions/" + goalId).get("data")).hasSize(1);
    }

    @Test
    void testEndpointReturnsTheWorkflowAnswer() throws Exception {
        // The reply's debug_url comes back as debugUrl, and the output embedded in data comes back
        // as parsed questions.
        cozeAnswers(Map.of("code", 0, "data", "{\"output\":[{\"question\":\"q\",\"answer\":\"a\"}]}", "debug_url", "http://debug"));
        JsonNode result = get("/api/coze/test");
        assertThat(result.at("/cozeResponse/debugUrl").asText()).isEqualTo("http://debug");
        assertThat(result.at("/cozeResponse/questions/0/question").asText()).isEqualTo("q");
    }

    @Test
    void withoutGoalOrOnWorkflowErrorNothingIsStored() throws Exception {
        cozeAnswers(Map.of("code", 0, "data", "{\"output\":[{\"question\":\"q\",\"answer\":\"a\"}]}"));
        // Two replies are queued in order: the first answers the request without a goal, and the
        // second answers the request for goal 1.
        cozeAnswers(Map.of("code", 4000, "msg", "参数缺失"));
        // With no goalId the call still gets a normal response, but it reports success false.
        assertThat(ok(post("/api/coze/generate-questions"), request(null)).get("success").asBoolean()).isFalse();
        // Workflow code 4000 becomes a 500 whose message carries the workflow's msg.
        JsonNode failed = call(post("/api/coze/generate-questions"), request(1L), status().isInternalServerError());
        assertThat(failed.get("message").asText()).contains("参数缺失");
        // Goal 1 is expected to list 3 questions after both calls, so neither call added any to
        // it.
        assertThat(get("/api/ai/questions/1").get("data")).hasSize(3);
    }
}
