/*
 * Tests user registration, login, reading, listing and updating, along with the refusals for each.
 * Besides the HTTP calls, it reads UserRepository directly to check that stored passwords carry
 * the pbkdf2$ prefix. That includes a password in the legacy form, which is rehashed on its first
 * successful login. The single-user and list responses must not expose a password.
 */
package com.example.baseserver;

import com.example.baseserver.entity.User;
import com.example.baseserver.repository.UserRepository;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class UserApiTest extends ApiTestSupport {

    @Autowired
    private UserRepository userRepository;

    @Test
    void registerLoginReadListAndUpdate() throws Exception {
        JsonNode registered = ok(post("/api/users/register"),
                Map.of("username", "lili", "password", "s3cret", "grade", "初一")).get("data");
        long userId = registered.get("userId").asLong();
        // The registered user comes back without a password field.
        assertThat(registered.has("password")).isFalse();

        JsonNode login = ok(post("/api/users/login"), Map.of("username", "lili", "password", "s3cret"));
        assertThat(login.at("/data/userId").asLong()).isEqualTo(userId);
        // the seeded users' passwords are stored hashed
        assertThat(ok(post("/api/users/login"), Map.of("username", "xiaoming", "password", "123456"))
                .at("/data/grade").asText()).isEqualTo("初三");
        // The seeded admin account's stored password is already in hashed form.
        assertThat(userRepository.findByUsername("admin").orElseThrow().getPassword()).startsWith("pbkdf2$");

        // a password in the legacy form is stored hashed once its owner logs in
        User legacy = new User();
        legacy.setUsername("laowang");
        // Saved straight through the repository, so it skips registration and its hashing and
        // stays in the legacy form until a login.
        legacy.setPassword("encoded_old");
        userRepository.save(legacy);
        ok(post("/api/users/login"), Map.of("username", "laowang", "password", "old"));
        assertThat(userRepository.findByUsername("laowang").orElseThrow().getPassword()).startsWith("pbkdf2$");
        // A second login checks that the rehashed password still matches the same plain password.
        ok(post("/api/users/login"), Map.of("username", "laowang", "password", "old"));

        JsonNode updated = ok(put("/api/users/" + userId),
                Map.of("grade", "初二", "avatarUrl", "https://example.com/a.png")).get("data");
        assertThat(updated.get("grade").asText()).isEqualTo("初二");
        assertThat(get("/api/users/" + userId).at("/data/avatarUrl").asText()).isEqualTo("https://example.com/a.png");

        JsonNode all = get("/api/users").get("data");
        assertThat(all.findValuesAsText("username")).contains("admin", "lili");
        // Neither the password field name nor a seeded plain password appears anywhere in the
        // list.
        assertThat(all.toString()).doesNotContain("password", "123456");
    }

    @Test
    void refusals() throws Exception {
        ok(post("/api/users/register"), Map.of("username", "wang", "password", "pw1"));
        // Registering a name that is already taken gives 400.
        assertThat(call(post("/api/users/register"), Map.of("username", "wang", "password", "pw2"), status().isBadRequest())
                .get("message").asText()).isEqualTo("用户名已存在");
        // A wrong password and an unknown username give different 400 messages.
        assertThat(call(post("/api/users/login"), Map.of("username", "wang", "password", "wrong"), status().isBadRequest())
                .get("message").asText()).isEqualTo("密码错误");
        assertThat(call(post("/api/users/login"), Map.of("username", "nobody", "password", "pw"), status().isBadRequest())
                .get("message").asText()).isEqualTo("用户不存在");
        // Renaming user 2 to a name another user holds is refused just like a duplicate
        // registration.
        assertThat(call(put("/api/users/2"), Map.of("username", "wang"), status().isBadRequest())
                .get("message").asText()).isEqualTo("用户名已存在");
        // A blank username is refused at registration.
        call(post("/api/users/register"), Map.of("username", " ", "password", "pw"), status().isBadRequest());
    }
}
