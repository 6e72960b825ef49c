/*
 * Service contract that adds a single-row column-map lookup to MyBatis-Plus IService, used by the
 * audit aspect to snapshot rows.
 */
package com.bradazo.tool.modifyLog.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.bradazo.tool.modifyLog.domain.ModifyHistoryLog;

import java.util.Map;

public interface IModifyHistoryLogService extends IService<ModifyHistoryLog> {

    Map<String, Object> getOldData(String tableName, String tablePrimaryIdName, String tablePrimaryIdValue);

}
