/*
 * Checks that the log service saves a ModifyHistoryLog and that getOldData reads a table row back
 * as a column-keyed map. The saved record is fetched through its own table and then by id, and
 * blank or null arguments are tried.
 */
package com.bradazo.tool.modifyLog.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradazo.tool.modifyLog.domain.ModifyHistoryLog;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ModifyHistoryLogServiceTest {

    @Autowired
    private IModifyHistoryLogService modifyHistoryLogService;

    @Test
    void savesALogAndReadsItBackAsARow() {
        ModifyHistoryLog historyLog = new ModifyHistoryLog();
        historyLog.setTableName("some_table");
        historyLog.setTablePrimaryId("7");
        historyLog.setFieldName("userName");
        historyLog.setOldValue("old");
        historyLog.setNewValue("new");
        historyLog.setCreater("tester");
        historyLog.setCreateTime("2026-01-02 03:04:05");
        modifyHistoryLogService.save(historyLog);
        // save fills in the generated id, which is used below as the key value.
        String id = historyLog.getId().toString();

        // Passing modify_history_log itself as the table reads back the row just saved.
        Map<String, Object> row = modifyHistoryLogService.getOldData("modify_history_log", "id", id);
        assertEquals("some_table", row.get("table_name"));
        assertEquals("7", row.get("table_primary_id"));
        assertEquals("userName", row.get("field_name"));
        assertEquals("old", row.get("old_value"));
        assertEquals("new", row.get("new_value"));
        assertEquals("tester", row.get("creater"));
        // createTime is stored as text but comes back from the row as a Timestamp.
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05"), row.get("create_time"));
        assertEquals("new", modifyHistoryLogService.getById(historyLog.getId()).getNewValue());

        // An empty table name, a blank key column or a null key value each yield null instead of a
        // row.
        assertNull(modifyHistoryLogService.getOldData("", "id", id));
        assertNull(modifyHistoryLogService.getOldData("modify_history_log", " ", id));
        assertNull(modifyHistoryLogService.getOldData("modify_history_log", "id", null));
    }
}
