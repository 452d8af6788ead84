/*
 * Checks the service's info endpoints: health reports UP, /api lists the endpoints, the root
 * reports running, /api/docs redirects, and the OpenAPI document lists the answer-submit path.
 */
package com.example.baseserver;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class SystemInfoApiTest extends ApiTestSupport {

    @Test
    void serviceInfoHealthAndApiDocs() throws Exception {
        assertThat(get("/health").at("/data/status").asText()).isEqualTo("UP");
        assertThat(get("/api").at("/data/endpoints").toString()).contains("/api/users");
        assertThat(get("/").at("/data/status").asText()).isEqualTo("running");
        get("/api/docs", status().is3xxRedirection());
        assertThat(get("/v3/api-docs").at("/paths").has("/api/user-answers/submit")).isTrue();
    }
}
