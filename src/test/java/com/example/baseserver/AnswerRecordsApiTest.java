/*
 * Exercises the answer-record endpoints for one fresh user and goal: listing, per-goal listing,
 * recent answers, statistics, date ranges, single lookup and deletion.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AnswerRecordsApiTest extends ApiTestSupport {

    @Test
    void recordsStatisticsAndDeletes() throws Exception {
        long userId = newUser("record-keeper");
        long goalId = newGoal(userId, "乘法");
        // One right answer in 30 s and one wrong answer in 10 s give 2 answers, 1 correct, 50.0%
        // accuracy, 40 s total and a 20.0 s average.
        submit(userId, goalId, question(goalId, "6"), "6", 30);
        long wrong = submit(userId, goalId, question(goalId, "9"), "8", 10).get("answerId").asLong();

        String base = "/api/user-answers/user/" + userId;
        assertThat(get(base).get("data")).hasSize(2);
        JsonNode byGoal = get(base + "/goal/" + goalId).get("data");
        assertThat(byGoal.findValuesAsText("correctAnswer")).containsExactlyInAnyOrder("6", "9");
        // With limit 1 only the newest record comes back, which is the wrong answer submitted
        // last.
        assertThat(get(base + "/recent?limit=1").get("data").findValuesAsText("answerId")).containsExactly(String.valueOf(wrong));

        // The user-wide and per-goal statistics must agree, since this user has only this one
        // goal.
        for (String statistics : new String[]{base + "/statistics", base + "/goal/" + goalId + "/statistics"}) {
            JsonNode stats = get(statistics).get("data");
            assertThat(stats.get("totalAnswers").asLong()).isEqualTo(2);
            assertThat(stats.get("correctAnswers").asLong()).isEqualTo(1);
            assertThat(stats.get("accuracy").asDouble()).isEqualTo(50.0);
            assertThat(stats.get("totalTime").asLong()).isEqualTo(40);
            assertThat(stats.get("averageTime").asDouble()).isEqualTo(20.0);
        }

        String today = LocalDate.now().toString();
        // A one-day range includes the answers made that day, so both bounds are inclusive.
        assertThat(get(base + "/date-range?startDate=" + today + "&endDate=" + today).get("data")).hasSize(2);
        assertThat(get(base + "/date-range?startDate=2020-01-01&endDate=2020-01-31").get("data")).isEmpty();
        get(base + "/date-range?startDate=2020/01/01&endDate=x", status().isBadRequest());
        assertThat(get("/api/user-answers/" + wrong).at("/data/userAnswer").asText()).isEqualTo("8");
        // An unknown record id answers 400 rather than 404, with a message saying the record does
        // not exist.
        assertThat(get("/api/user-answers/987654", status().isBadRequest())
                .get("message").asText()).contains("答题记录不存在");

        // Deleting by goal clears the records; one new record is then added so that the delete by
        // user has something to remove.
        ok(delete("/api/user-answers/goal/" + goalId), null);
        assertThat(get(base).get("data")).isEmpty();
        submit(userId, goalId, question(goalId, "1"), "1", 5);
        ok(delete("/api/user-answers/user/" + userId), null);
        assertThat(get(base).get("data")).isEmpty();
    }
}
