/*
 * Tests weekly study statistics built from one answered goal. The current-week call, a week
 * offset, a date lookup, a forced update and the recent-weeks list must all resolve to the same
 * row. That row's week starts on the Monday on or before today. Dates in weeks without study get
 * success false instead of a row.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class StudyStatsApiTest extends ApiTestSupport {

    @Test
    void weeklyStatisticsFromGoalsAndAnswers() throws Exception {
        long userId = newUser("weekly");
        long goalId = newGoal(userId, "几何");
        // 5400 divided by 3600 gives 1.5, the hours later expected in dailyStudyHours.
        submit(userId, goalId, question(goalId, "90"), "90", 5400);
        // previousOrSame keeps today when it is Monday, so this is always the start of the current
        // week.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));

        JsonNode week = get("/api/study-stats/current-week/" + userId).get("data");
        assertThat(week.get("weekStartDate").asText()).isEqualTo(monday.toString());
        assertThat(week.get("completedGoals").asInt()).isEqualTo(1);
        assertThat(week.get("streakDays").asInt()).isEqualTo(1);
        assertThat(week.get("dailyStudyHours").asText()).contains(":1.5");
        // Only one subject was studied, so it holds the whole share, 100.0.
        assertThat(week.get("subjectStudyDuration").asText()).isEqualTo("{\"几何\":100.0}");

        // An offset of -1 selects the previous week, which starts one week before this Monday and
        // has no completed goals.
        JsonNode lastWeek = get("/api/study-stats/user/" + userId + "/current?weekOffset=-1").get("data");
        assertThat(lastWeek.get("weekStartDate").asText()).isEqualTo(monday.minusWeeks(1).toString());
        assertThat(lastWeek.get("completedGoals").asInt()).isZero();

        // Any date inside the current week finds the same row as the current-week call.
        assertThat(get("/api/study-stats/user/" + userId + "/by-date?date=" + LocalDate.now()).at("/data/statsId").asLong())
                .isEqualTo(week.get("statsId").asLong());
        assertThat(ok(post("/api/study-stats/update/" + userId), null).at("/data/completedGoals").asInt()).isEqualTo(1);
        // weeks=1 returns only the current week.
        assertThat(get("/api/study-stats/recent-weeks/" + userId + "?weeks=1").get("data").findValuesAsText("weekStartDate"))
                .containsExactly(monday.toString());

        JsonNode noStudy = get("/api/study-stats/user/" + userId + "/by-date?date=2020-01-01");
        assertThat(noStudy.get("success").asBoolean()).isFalse();
        assertThat(noStudy.get("message").asText()).isEqualTo("该周未进行学习");
        // a week with no row of its own does not get an earlier week's row
        assertThat(get("/api/study-stats/user/" + userId + "/by-date?date=" + monday.plusWeeks(1)).get("message").asText())
                .isEqualTo("该周未进行学习");
        get("/api/study-stats/user/" + userId + "/by-date?date=bad", status().isBadRequest());
    }
}
