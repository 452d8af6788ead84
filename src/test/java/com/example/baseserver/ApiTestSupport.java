/*
 * Boots the whole application against an in-memory H2 database and gives API tests helpers to send
 * requests and to create users, goals, questions and answers. DB_CLOSE_DELAY=-1 keeps the database
 * alive as long as the context lives. Subclasses with this same configuration share one cached
 * context, so rows written by one test remain visible to the others.
 */
package com.example.baseserver;

import com.example.baseserver.entity.GoalDetail;
import com.example.baseserver.repository.GoalDetailRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.Map;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Whole application on an in-memory H2, seeded by DataInitializer; the outside servers' base URLs
 * point at hosts that only MockRestServiceServer answers.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1",
        "spring.jpa.hibernate.ddl-auto=create-drop",
        "coze.api.base-url=http://coze.test/v1",
        "deepseek.base-url=http://deepseek.test"
})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    private GoalDetailRepository goalDetailRepository;

    /** Sends the request (with a JSON body when one is given), checks the status, returns the body as JSON. */
    protected JsonNode call(MockHttpServletRequestBuilder request, Object body, ResultMatcher expectedStatus) throws Exception {
        // A body is serialised with the application's ObjectMapper and sent as JSON; get calls
        // pass null, so they send neither a body nor a content type.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON)
                    .content(objectMapper.writeValueAsString(body));
        }
        // The status check runs before the body is read, so a wrong status fails the test even
        // when the body looks fine.
        String response = mockMvc.perform(request).andExpect(expectedStatus)
                .andReturn().getResponse().getContentAsString();
        // An empty body becomes a NullNode instead of being handed to the parser.
        return response.isEmpty() ? objectMapper.nullNode() : objectMapper.readTree(response);
    }

    // Shorthand for a call that must answer 200.
    protected JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request, body, status().isOk());
    }

    protected JsonNode get(String url, ResultMatcher expectedStatus) throws Exception {
        return call(request(HttpMethod.GET, url), null, expectedStatus);
    }

    protected JsonNode get(String url) throws Exception {
        return get(url, status().isOk());
    }

    // Registers with a fixed password and no grade, and returns the new user's id.
    protected long newUser(String username) throws Exception {
        return ok(post("/api/users/register"), Map.of("username", username, "password", "pw")).at("/data/userId").asLong();
    }

    // Creates a DAILY goal whose goalContent is the given text, and returns its id.
    protected long newGoal(long userId, String knowledgePoint) throws Exception {
        return ok(post("/api/goals"), Map.of("userId", userId, "goalType", "DAILY", "goalContent", knowledgePoint))
                .at("/data/goalId").asLong();
    }

    /** Stores a question of the goal directly, as the Coze job does, and returns its detailId. */
    protected long question(long goalId, String answer) {
        // Saves straight through the repository, with no generation call: a fill-in question with
        // the given answer and difficulty 简单, and no options, knowledge point or explanation.
        GoalDetail detail = new GoalDetail();
        detail.setGoalId(goalId);
        detail.setType("填空题");
        detail.setQuestion("? = " + answer);
        detail.setAnswer(answer);
        detail.setDifficulty("简单");
        return goalDetailRepository.save(detail).getDetailId();
    }

    // Posts an answer with its duration in seconds and returns the reply's data node, which
    // carries fields such as isCorrect and answerId.
    protected JsonNode submit(long userId, long goalId, long detailId, String answer, int seconds) throws Exception {
        return ok(post("/api/user-answers/submit"), Map.of("userId", userId, "goalId", goalId,
                "detailId", detailId, "userAnswer", answer, "answerDuration", seconds)).get("data");
    }
}
