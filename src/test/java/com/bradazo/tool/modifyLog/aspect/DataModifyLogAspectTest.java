/*
 * Runs the example endpoints against a real server and database, then reads the modify_history_log
 * rows for the changed user to check what was recorded. Each test inserts its own user with a
 * fresh id, sends one or two updates by form, JSON or path, and compares field names with old and
 * new values. TestRestTemplate goes over real HTTP, while MockMvc is used where both requests must
 * run on the test thread.
 */
package com.bradazo.tool.modifyLog.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 通过示例接口(com.bradazo.tool.example)发起真实的HTTP修改请求,检查modify_history_log
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DataModifyLogAspectTest {

    /**
     * Seeded from the clock so that ids differ from rows earlier runs may have left, and
     * incrementAndGet gives each insert its own id.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 在测试线程中处理请求,前后两次请求同一线程
     */
    @Autowired
    private MockMvc mockMvc;

    @Test
    void postLogsEachChangedFieldByRequestParameterKey() {
        long userId = insertUser("tom", null);

        post(userId, "jerry", "jerry@example.com");

        List<Map<String, Object>> logs = logsOf(userId);
        // Both fields changed, so there is one row each, and logsOf sorts field_name descending,
        // which puts userName ('u') before email ('e').
        assertEquals(2, logs.size());
        Map<String, Object> userName = logs.get(0);
        assertEquals("userName", userName.get("field_name"));
        assertEquals("tom", userName.get("old_value"));
        assertEquals("jerry", userName.get("new_value"));
        assertEquals("example_user", userName.get("table_name"));
        assertEquals(String.valueOf(userId), userName.get("table_primary_id"));
        assertNotNull(userName.get("creater"));
        assertNotNull(userName.get("create_time"));
        Map<String, Object> email = logs.get(1);
        assertEquals("email", email.get("field_name"));
        // The user was inserted with a null email, and its old value is expected as an empty
        // string, not null.
        assertEquals("", email.get("old_value"));
        assertEquals("jerry@example.com", email.get("new_value"));
    }

    @Test
    void putLogsByRequestBodyKeyWithoutExcludedFields() {
        long userId = insertUser("tom", "tom@example.com");
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        body.put("userName", "jerry");
        body.put("email", "jerry@example.com");

        restTemplate.exchange("/example/user", HttpMethod.PUT, new HttpEntity<>(body), Integer.class);

        List<Map<String, Object>> logs = logsOf(userId);
        // email changed too but is excluded by the annotation, which leaves only userName.
        assertEquals(1, logs.size());
        assertEquals("userName", logs.get(0).get("field_name"));
        assertEquals("jerry", logs.get(0).get("new_value"));
    }

    @Test
    void nothingIsLoggedWithoutKeyOrWithoutChange() {
        long userId = insertUser("tom", "tom@example.com");

        // Without userId this update matches nothing, and the second post sends the stored values
        // unchanged.
        post(null, "jerry", "jerry@example.com");
        post(userId, "tom", "tom@example.com");

        assertTrue(logsOf(userId).isEmpty());
        // Also checks that the keyless post produced no entry filed under an empty key.
        assertEquals(0, jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM modify_history_log WHERE table_name = 'example_user' AND table_primary_id = ''", Integer.class));
    }

    @Test
    void putLogsByIdArgumentFollowedByBodyWithoutKey() {
        long userId = insertUser("tom", null);
        Map<String, Object> body = new HashMap<>();
        // The body holds no userId, so the key must come from the path variable.
        body.put("userName", "jerry");

        restTemplate.exchange("/example/user/" + userId, HttpMethod.PUT, new HttpEntity<>(body), Integer.class);

        List<Map<String, Object>> logs = logsOf(userId);
        assertEquals(1, logs.size());
        assertEquals("tom", logs.get(0).get("old_value"));
        assertEquals("jerry", logs.get(0).get("new_value"));
    }

    @Test
    void failedUpdateLeavesNothingForTheNextKeylessRequest() throws Exception {
        long userId = insertUser("tom", null);
        // %065d pads zero to 65 digits, a user name long enough that the request is expected to
        // throw.
        String tooLong = String.format("{\"userId\": %d, \"userName\": \"%065d\"}", userId, 0);
        assertThrows(Exception.class, () -> mockMvc.perform(MockMvcRequestBuilders.put("/example/user")
                .contentType(MediaType.APPLICATION_JSON).content(tooLong)));
        // Renaming the row between the requests means that a keyless request reusing the failed
        // request's key would see a change from bob to jerry and log it.
        jdbcTemplate.update("UPDATE example_user SET user_name = 'bob' WHERE user_id = ?", userId);

        mockMvc.perform(MockMvcRequestBuilders.put("/example/user")
                .contentType(MediaType.APPLICATION_JSON).content("{\"userName\": \"jerry\"}"));

        assertTrue(logsOf(userId).isEmpty());
    }

    private long insertUser(String userName, String email) {
        // Email may be null, which the tests use to check how empty old values are recorded.
        long userId = IDS.incrementAndGet();
        jdbcTemplate.update("INSERT INTO example_user (user_id, user_name, email) VALUES (?, ?, ?)", userId, userName, email);
        return userId;
    }

    private void post(Long userId, String userName, String email) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        if (userId != null) {
            form.add("userId", userId.toString());
        }
        form.add("userName", userName);
        form.add("email", email);
        // postForObject returns the handler's row count, which is 1 when a key is sent and 0 when
        // none matches.
        assertEquals(userId == null ? 0 : 1, restTemplate.postForObject("/example/user", form, Integer.class));
    }

    private List<Map<String, Object>> logsOf(long userId) {
        // table_primary_id is compared as a string, matching how the log stores keys.
        return jdbcTemplate.queryForList("SELECT * FROM modify_history_log WHERE table_name = 'example_user' AND table_primary_id = ? ORDER BY field_name DESC",
                String.valueOf(userId));
    }
}
