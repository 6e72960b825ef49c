/*
 * Service bean behind the audit aspect. Batch saving of ModifyHistoryLog rows comes from
 * MyBatis-Plus ServiceImpl, and getOldData fetches one row of any table through the mapper.
 */
package com.bradazo.tool.modifyLog.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.bradazo.tool.modifyLog.domain.ModifyHistoryLog;
import com.bradazo.tool.modifyLog.mapper.ModifyHistoryLogMapper;
import com.bradazo.tool.modifyLog.service.IModifyHistoryLogService;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 操作日志 服务层处理
 *
 */
@Service
public class ModifyHistoryLogServiceImpl extends ServiceImpl<ModifyHistoryLogMapper, ModifyHistoryLog> implements IModifyHistoryLogService {

    @Resource
    private ModifyHistoryLogMapper modifyHistoryLogMapper;

    @Override
    public Map<String, Object> getOldData(String tableName, String tablePrimaryIdName, String tablePrimaryIdValue) {
        // 参数都不能为空
        if(StrUtil.isBlank(tableName) || StrUtil.isBlank(tablePrimaryIdName) || StrUtil.isBlank(tablePrimaryIdValue)){
            // Any blank argument yields null without a query, which the aspect treats as no row.
            return null;
        }
        // Uses the inherited baseMapper, typed as ModifyHistoryLogMapper through the ServiceImpl
        // generic.
        return baseMapper.getOldData(tableName,tablePrimaryIdName, tablePrimaryIdValue);

    }
}
