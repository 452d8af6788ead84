/*
 * Tests settings for a user id that has none stored. Reading them creates the defaults, and an
 * update is saved. An invalid reminder time is refused without changing what is stored, and a
 * reset restores the defaults.
 */
package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SystemSettingsApiTest extends ApiTestSupport {

    @Test
    void defaultsUpdateValidationAndReset() throws Exception {
        String url = "/api/settings/user/4242";
        assertThat(get(url + "/exists").get("data").asBoolean()).isFalse();
        JsonNode defaults = get(url).get("data");
        assertThat(defaults.get("reminderTime").asText()).isEqualTo("09:00");
        assertThat(defaults.get("nightModeEnabled").asBoolean()).isFalse();
        // The earlier read created and stored the default row, so exists now turns true.
        assertThat(get(url + "/exists").get("data").asBoolean()).isTrue();

        // Copied into a HashMap so the reminder time can be replaced below; a map from Map.of
        // cannot be changed.
        Map<String, Object> request = new HashMap<>(Map.of("studyReminderEnabled", false, "focusModeEnabled", false,
                "dataSyncEnabled", true, "privacyProtectionEnabled", false, "nightModeEnabled", true, "reminderTime", "21:30"));
        JsonNode updated = ok(put(url), request).get("data");
        assertThat(updated.get("nightModeEnabled").asBoolean()).isTrue();
        assertThat(updated.get("reminderTime").asText()).isEqualTo("21:30");

        // 25 is not a valid hour, so the update is refused with 400 and the stored 21:30 stays.
        request.put("reminderTime", "25:00");
        call(put(url), request, status().isBadRequest());
        assertThat(get(url).at("/data/reminderTime").asText()).isEqualTo("21:30");

        JsonNode reset = ok(post(url + "/reset"), null).get("data");
        assertThat(reset.get("reminderTime").asText()).isEqualTo("09:00");
        // The reset is stored as well as returned, since a later read also shows night mode off
        // again.
        assertThat(get(url).at("/data/nightModeEnabled").asBoolean()).isFalse();
    }
}
