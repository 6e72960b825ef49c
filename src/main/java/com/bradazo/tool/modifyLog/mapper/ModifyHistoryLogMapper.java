/*
 * MyBatis mapper for ModifyHistoryLog rows, with CRUD inherited from BaseMapper plus one raw
 * single-row query used for audit snapshots.
 */
package com.bradazo.tool.modifyLog.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.bradazo.tool.modifyLog.domain.ModifyHistoryLog;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ModifyHistoryLogMapper extends BaseMapper<ModifyHistoryLog> {

    /**
     * ${} text is spliced into the SQL while #{} is bound as a parameter; the single matching row
     * comes back as a column-to-value map.
     */
    @Select("SELECT * from ${tableName} where ${tablePrimaryIdName} = #{tablePrimaryIdValue}")
    Map<String, Object> getOldData(@Param("tableName") String tableName, @Param("tablePrimaryIdName") String tablePrimaryIdName,
     @Param("tablePrimaryIdValue") String tablePrimaryIdValue);

}
