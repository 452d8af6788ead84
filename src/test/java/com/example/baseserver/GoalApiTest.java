/*
 * Exercises the goal endpoints end to end through the request helpers of ApiTestSupport. The first
 * test makes two goals for one new user and checks the day, week and date-range listings. It then
 * starts one goal, answers the other goal's question and reads the statistics, and finally deletes
 * the answered goal. Each step relies on the state the earlier steps left behind. The second test
 * checks the status codes and messages for bad input and for unknown goal ids.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class GoalApiTest extends ApiTestSupport {

    @Test
    void createListStartCountAndDeleteGoals() throws Exception {
        long userId = newUser("goal-owner");
        JsonNode created = ok(post("/api/goals"), Map.of("userId", userId, "goalType", "DAILY",
                "goalContent", "分数", "difficulty", "简单", "totalQuantity", 1)).get("data");
        long goalId = created.get("goalId").asLong();
        // A newly created goal has status 0, and starting it below moves it to 1.
        assertThat(created.get("status").asInt()).isZero();
        long answeredGoalId = newGoal(userId, "小数");

        String base = "/api/goals/user/" + userId;
        assertThat(get(base + "/today").get("data").findValuesAsText("goalId")).hasSize(2);
        // Week offset 0 is the current week, which holds both goals created today, and -1 is the
        // week before, which has none.
        assertThat(get(base + "/week/0").get("data")).hasSize(2);
        assertThat(get(base + "/week/-1").get("data")).isEmpty();
        String today = LocalDate.now().toString();
        assertThat(get(base + "/daterange?startDate=" + today + "&endDate=" + today).get("data")).hasSize(2);

        JsonNode started = ok(post("/api/goals/" + goalId + "/start"), null).get("data");
        assertThat(started.get("status").asInt()).isEqualTo(1);
        assertThat(started.get("startTime").isNull()).isFalse();

        // The second goal's only question is answered with its correct value "2", so that goal
        // counts as completed while the started goal stays unfinished: 1 completed of 2 total
        // gives 50.0.
        submit(userId, answeredGoalId, question(answeredGoalId, "2"), "2", 10);
        JsonNode statistics = get(base + "/statistics").get("data");
        assertThat(statistics.get("totalGoals").asInt()).isEqualTo(2);
        assertThat(statistics.get("completedGoals").asInt()).isEqualTo(1);
        assertThat(statistics.get("completionRate").asDouble()).isEqualTo(50.0);

        // a goal with questions and answers goes with them
        ok(delete("/api/goals/" + answeredGoalId), null);
        assertThat(get("/api/ai/questions/" + answeredGoalId).get("data")).isEmpty();
        assertThat(get("/api/user-answers/user/" + userId).get("data")).isEmpty();
        // The other goal survives the delete and can still be read by id.
        assertThat(get("/api/goals/" + goalId).at("/data/goalId").asLong()).isEqualTo(goalId);
    }

    @Test
    void goalErrors() throws Exception {
        // The body has no goalType, so the request is refused with 400.
        call(post("/api/goals"), Map.of("userId", 1, "goalContent", "没有类型"), status().isBadRequest());
        // Neither date is in the expected format, so the call fails with 500 and a message
        // containing 日期格式错误.
        assertThat(get("/api/goals/user/1/daterange?startDate=2026/01/01&endDate=x", status().isInternalServerError())
                .get("message").asText()).contains("日期格式错误");
        assertThat(get("/api/goals/987654", status().isInternalServerError())
                .get("message").asText()).contains("目标不存在，goalId: 987654");
        assertThat(call(delete("/api/goals/987654"), null, status().isInternalServerError())
                .get("message").asText()).contains("目标不存在");
    }
}
