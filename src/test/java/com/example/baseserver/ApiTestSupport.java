package com.example.baseserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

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

    /** Sends the request (with a JSON body when one is given), checks the status, returns the body as JSON. */
    protected JsonNode call(MockHttpServletRequestBuilder request, Object body, ResultMatcher expectedStatus) throws Exception {
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String text ? text : objectMapper.writeValueAsString(body));
        }
        String response = mockMvc.perform(request).andExpect(expectedStatus)
                .andReturn().getResponse().getContentAsString();
        return response.isEmpty() ? objectMapper.nullNode() : objectMapper.readTree(response);
    }

    protected JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request, body, status().isOk());
    }

    protected JsonNode get(String url) throws Exception {
        return ok(request(org.springframework.http.HttpMethod.GET, url), null);
    }
}
