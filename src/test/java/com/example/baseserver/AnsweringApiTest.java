/*
 * Checks the side effects of answering through the HTTP API: goal status and counters, the study
 * report written when a goal completes, and which achievement tiers are won. Each test uses its
 * own user id, because the shared database keeps rows from other tests.
 */
package com.example.baseserver;

import com.example.baseserver.enums.AchievementType;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class AnsweringApiTest extends ApiTestSupport {

    /**
     * Lists the achievement type codes the user has won by filtering the achievement list on
     * isAchieved equal to 1.
     */
    private List<String> achieved(long userId) throws Exception {
        return StreamSupport.stream(get("/api/achievements/user/" + userId).get("data").spliterator(), false)
                .filter(a -> a.get("isAchieved").asInt() == 1)
                .map(a -> a.get("achievementType").asText()).toList();
    }

    @Test
    void answeringEverySeededQuestionCompletesTheGoalWithReportAndAchievements() throws Exception {
        // The padded input " 5 " is graded correct, and this first answer moves seeded goal 1 to
        // status 1.
        assertThat(submit(1, 1, 1, " 5 ", 20).get("isCorrect").asInt()).isEqualTo(1);
        assertThat(get("/api/goals/1").at("/data/status").asInt()).isEqualTo(1);
        submit(1, 1, 2, "5", 20);
        submit(1, 1, 3, "8", 20);

        // After three answers of 20 s each the goal is complete, with 3 done and 60 s accumulated.
        JsonNode goal = get("/api/goals/1").get("data");
        assertThat(goal.get("status").asInt()).isEqualTo(2);
        assertThat(goal.get("completedQuantity").asInt()).isEqualTo(3);
        assertThat(goal.get("answerDuration").asInt()).isEqualTo(60);
        assertThat(goal.get("completeTime").isNull()).isFalse();

        // The report tallies the goal's questions by knowledge point and by difficulty; all three
        // seeded questions are 简单.
        JsonNode report = get("/api/study-reports/latest/goal/1?userId=1").get("data");
        assertThat(report.get("accuracy").asDouble()).isEqualTo(100.0);
        assertThat(report.get("totalDuration").asInt()).isEqualTo(60);
        assertThat(report.get("knowledgeAnalysis").asText()).contains("\"加法运算\":1", "\"乘法运算\":1");
        assertThat(report.get("difficultyAnalysis").asText()).isEqualTo("{\"简单\":3}");

        assertThat(get("/api/achievements/user/1").get("data")).hasSize(AchievementType.values().length);
        // One perfect goal wins the first-goal and full-accuracy tiers, but not GOALS_3 or
        // PERFECTIONIST.
        assertThat(achieved(1)).contains("FIRST_GOAL", "ACCURACY_100").doesNotContain("GOALS_3", "PERFECTIONIST");
    }

    @Test
    void wrongAnswerReAnswerAndUnknownQuestion() throws Exception {
        // a goal without a knowledge point still completes, gets its report and its achievements
        long goalId = ok(post("/api/goals"), Map.of("userId", 2, "goalType", "DAILY")).at("/data/goalId").asLong();
        long first = question(goalId, "7");
        long second = question(goalId, "9");

        // A wrong answer still counts toward completion; after both questions the goal has status
        // 2 and accuracy 50.0.
        assertThat(submit(2, goalId, first, "6", 20).get("isCorrect").asInt()).isZero();
        submit(2, goalId, second, "9", 20);
        assertThat(get("/api/goals/" + goalId).at("/data/status").asInt()).isEqualTo(2);
        assertThat(get("/api/study-reports/latest/goal/" + goalId + "?userId=2").at("/data/accuracy").asDouble()).isEqualTo(50.0);
        assertThat(achieved(2)).contains("FIRST_GOAL").doesNotContain("ACCURACY_80");

        // Re-answering the first question correctly leaves two records, both correct, so the old
        // wrong record is replaced; the report is recomputed to 100.0.
        submit(2, goalId, first, "7", 20);
        assertThat(get("/api/user-answers/user/2/goal/" + goalId).get("data").findValuesAsText("isCorrect")).containsOnly("1").hasSize(2);
        assertThat(get("/api/study-reports/latest/goal/" + goalId + "?userId=2").at("/data/accuracy").asDouble()).isEqualTo(100.0);
        assertThat(achieved(2)).contains("ACCURACY_100");

        JsonNode unknown = call(post("/api/user-answers/submit"),
                Map.of("userId", 2, "goalId", goalId, "detailId", 999999, "userAnswer", "1"), status().isBadRequest());
        assertThat(unknown.get("message").asText()).isEqualTo("题目不存在，题目ID: 999999");
    }

    @Test
    void lowestGoalCountAndStudyTimeTiersAreWon() throws Exception {
        // Three goals with one 600 s answer each give 3 goals and 1800 s, which is 30 minutes.
        // That wins GOALS_3 and the 30-minute tier but not GOALS_5 or one hour, and three distinct
        // knowledge points also win SUBJECT_EXPLORER.
        for (int i = 0; i < 3; i++) {
            long goalId = newGoal(3, "练习" + i);
            submit(3, goalId, question(goalId, "1"), "1", 600);
        }
        assertThat(achieved(3)).contains("GOALS_3", "STUDY_TIME_30MIN", "SUBJECT_EXPLORER")
                .doesNotContain("GOALS_5", "STUDY_TIME_1H");
    }
}
