/*
 * Three update endpoints on example_user, each marked @ModifyLog with the table and key column,
 * which differ in where the key arrives: a form parameter, a JSON body field, or a path variable.
 * Each writes through JdbcTemplate and returns the affected row count, which
 * DataModifyLogAspectTest checks.
 */
package com.bradazo.tool.example;

import com.bradazo.tool.modifyLog.annotaton.ModifyLog;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例:接入系统中带@ModifyLog的修改接口(仅在测试代码中,不打包)
 */
@RestController
@RequestMapping("/example/user")
public class ExampleUserController {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 表单参数修改,主键取自request参数
     */
    @PostMapping
    @ModifyLog(tableName = "example_user", tablePrimaryIdName = "user_id")
    public int update(Long userId, String userName, String email) {
        // A null userId matches no row, so the result is 0, which is what the test for keyless
        // posts expects.
        return jdbcTemplate.update("UPDATE example_user SET user_name = ?, email = ?, update_time = now() WHERE user_id = ?",
                userName, email, userId);
    }

    /**
     * JSON修改,主键取自@RequestBody对象,email不记录
     */
    @PutMapping
    @ModifyLog(tableName = "example_user", tablePrimaryIdName = "user_id", excludeFieldNames = "email")
    public int update(@RequestBody ExampleUser user) {
        // email is still written to the table, and only its history entry is expected to be left
        // out through excludeFieldNames.
        return jdbcTemplate.update("UPDATE example_user SET user_name = ?, email = ? WHERE user_id = ?",
                user.getUserName(), user.getEmail(), user.getUserId());
    }

    /**
     * 主键取自路径参数,修改内容取自@RequestBody对象
     */
    @PutMapping("/{userId}")
    @ModifyLog(tableName = "example_user", tablePrimaryIdName = "user_id")
    public int update(@PathVariable("userId") Long userId, @RequestBody ExampleUser user) {
        // The key comes from the path, so the body need not carry userId, and only user_name is
        // updated.
        return jdbcTemplate.update("UPDATE example_user SET user_name = ? WHERE user_id = ?", user.getUserName(), userId);
    }

    @Data
    public static class ExampleUser {
        private Long userId;
        private String userName;
        private String email;
    }
}
