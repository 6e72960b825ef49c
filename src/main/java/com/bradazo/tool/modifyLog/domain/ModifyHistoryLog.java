/*
 * Maps one row of modify_history_log, where each instance records one changed field of one table
 * row with its old and new text values, who changed it and when; Lombok's @Data supplies the
 * accessors.
 */
package com.bradazo.tool.modifyLog.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 数据修改历史记录 modify_history_log
 */
@Data
@TableName("modify_history_log")
public class ModifyHistoryLog {

    /**
     * The database generates the key on insert, and after save the service test reads it back from
     * here.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 表主键值
     */
    private String tablePrimaryId;

    /**
     * 字段名(驼峰式)
     */
    private String fieldName;

    /**
     * 修改前的值
     */
    private String oldValue;

    /**
     * 修改后的值
     */
    private String newValue;

    /**
     * 修改人
     */
    private String creater;

    /**
     * 修改时间(yyyy-MM-dd HH:mm:ss)
     */
    private String createTime;
}
