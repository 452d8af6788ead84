/*
 * Tests study reports for one new user: there is none before any answer, one is made when the
 * goal's answer is submitted, another is made on request, and a goal without answers is refused.
 * The latest-report lookups must both return the report generated on request, because it is the
 * newest.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class StudyReportApiTest extends ApiTestSupport {

    @Test
    void generateAndReadReports() throws Exception {
        long userId = newUser("reporter");
        assertThat(get("/api/study-reports/latest?userId=" + userId).get("data").isNull()).isTrue();
        long goalId = newGoal(userId, "除法");
        // The question's answer is "3" and the submitted one is "4", so the single answer is
        // wrong: accuracy 0 over 1 question, with a duration of 15.
        submit(userId, goalId, question(goalId, "3"), "4", 15);

        JsonNode generated = ok(post("/api/study-reports/generate?userId=" + userId + "&goalId=" + goalId), null).get("data");
        assertThat(generated.get("accuracy").asDouble()).isZero();
        assertThat(generated.get("totalQuantity").asInt()).isEqualTo(1);
        assertThat(generated.get("totalDuration").asInt()).isEqualTo(15);

        // one report was made on completion, one on request; the newest comes first
        assertThat(get("/api/study-reports/user/" + userId).get("data")).hasSize(2);
        long newest = generated.get("reportId").asLong();
        assertThat(get("/api/study-reports/latest?userId=" + userId).at("/data/reportId").asLong()).isEqualTo(newest);
        assertThat(get("/api/study-reports/latest/goal/" + goalId + "?userId=" + userId).at("/data/reportId").asLong()).isEqualTo(newest);

        long unanswered = newGoal(userId, "除法");
        // A goal with no answers cannot be reported on, so the request gives 400 and 未找到答题记录.
        assertThat(call(post("/api/study-reports/generate?userId=" + userId + "&goalId=" + unanswered), null, status().isBadRequest())
                .get("message").asText()).contains("未找到答题记录");
    }
}
