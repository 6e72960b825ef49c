/*
 * Records field-level change history for methods annotated with ModifyLog. Before the method runs,
 * doBefore finds the row's primary key in the request parameters or, failing that, in the method
 * arguments. It then loads that row through the service and keeps the snapshot and the key in two
 * thread-locals. After a normal return, recordLog reloads the same row, compares it with the
 * snapshot field by field and saves one ModifyHistoryLog per changed field. After an exception the
 * thread-locals are only cleared. Column names are turned into camelCase so they match request and
 * entity field names.
 */
package com.bradazo.tool.modifyLog.aspect;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.bradazo.tool.modifyLog.annotaton.ModifyLog;
import com.bradazo.tool.modifyLog.domain.ModifyHistoryLog;
import com.bradazo.tool.modifyLog.service.IModifyHistoryLogService;
import com.bradazo.tool.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NamedThreadLocal;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 操作日志记录处理
 * 
 */
@Aspect
@Component
public class DataModifyLogAspect {

    private static final Logger log = LoggerFactory.getLogger(DataModifyLogAspect.class);

    /**
     * Audit-style fields that fieldFilter drops from every snapshot, on top of the annotation's
     * excludeFieldNames, so changes to them are never logged.
     */
    public final List<String> EXCLUDE_PROPERTIES = Arrays.asList("serialVersionUID", "createBy", "createTime", "createUserId", "updateTime");

    /**
     * Snapshot of the row taken before the method runs. It is kept per thread because this
     * singleton aspect is shared by concurrent requests, and the before and after advice run on
     * the calling thread.
     */
    private final ThreadLocal<Map<String, Object>> DATABASE_DATA = new NamedThreadLocal<>("databaseData");

    /**
     * Primary key value found by doBefore, which recordLog reuses to reload the same row
     * afterwards.
     */
    private final ThreadLocal<String> WEB_TABLE_PRIMARY_ID_VALUE = new NamedThreadLocal<>("tablePrimaryId");

    /**
     * 使用@Autowired注入
     */
    @Autowired
    private IModifyHistoryLogService modifyHistoryLogService;

    /**
     * 前置通知 用于拦截操作
     *
     * @param joinPoint 切点
     */
    @Before("@annotation(modifyLog)")
    public void doBefore(JoinPoint joinPoint, ModifyLog modifyLog) {
        // Any failure here is printed and swallowed, including a call outside a web request where
        // the request attributes are absent, so the annotated method still runs but no snapshot is
        // stored.
        try {
            // 主键字段名（驼峰式）
            String tablePrimaryIdName = toCamelCase(modifyLog.tablePrimaryIdName());
            // 参数
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            // Query-string and form parameters are checked first, under the camelCase key; for
            // example, a tablePrimaryIdName of "user_id" is looked up as the parameter userId.
            Map<String, Object> paramMap = getParamMap(((ServletRequestAttributes) requestAttributes).getRequest());
            // 如果参数中没有主键,尝试获取RequestBody参数
            if (paramMap.get(tablePrimaryIdName) == null) {
                // The fallback map replaces the parameter map entirely and is built from the
                // method arguments, so it covers a key passed as a plain argument or as a field of
                // a body object.
                paramMap = argsArrayToMap(joinPoint.getArgs(), tablePrimaryIdName);
            }
            String tablePrimaryId = paramMap.get(tablePrimaryIdName) == null ? "" : paramMap.get(tablePrimaryIdName).toString();
            // With no key there is no row to snapshot, so nothing is stored for this call.
            if (StrUtil.isBlank(tablePrimaryId)) {
                return;
            }
            // The query uses the column name as written in the annotation, while every map lookup
            // uses its camelCase form.
            Map<String, Object> oldMap = getDatabaseMap(modifyLog.tableName(), modifyLog.tablePrimaryIdName(), tablePrimaryId, modifyLog.excludeFieldNames());
            // 清除之前残留的值
            DATABASE_DATA.remove();
            WEB_TABLE_PRIMARY_ID_VALUE.remove();
            // 设置 ThreadLocal中的值
            DATABASE_DATA.set(oldMap);
            WEB_TABLE_PRIMARY_ID_VALUE.set(tablePrimaryId);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理完请求后执行
     * 
     * @param modifyLog 注解
     */
    @AfterReturning(pointcut = "@annotation(modifyLog)", returning = "jsonResult")
    public void doAfterReturning(JoinPoint joinPoint, ModifyLog modifyLog, Object jsonResult) {
        // The return value is ignored; only the annotation's table settings drive the comparison.
        recordLog(modifyLog);
    }

    /**
     * 请求抛出异常后执行,清除ThreadLocal中的值
     *
     * @param modifyLog 注解
     * @param e 异常
     */
    @AfterThrowing(pointcut = "@annotation(modifyLog)", throwing = "e")
    public void doAfterThrowing(JoinPoint joinPoint, ModifyLog modifyLog, Throwable e) {
        // Nothing is logged when the method throws; the snapshot is discarded so it cannot carry
        // over to a later call on the same pooled thread.
        DATABASE_DATA.remove();
        WEB_TABLE_PRIMARY_ID_VALUE.remove();
    }

    /**
     * 操作记录日志
     *
     * @param modifyLog 日志注解
     */
    protected void recordLog(ModifyLog modifyLog) {
        try {
            // 主键字段名（驼峰式）
            String tablePrimaryIdName = toCamelCase(modifyLog.tablePrimaryIdName());
            String tablePrimaryIdValue = WEB_TABLE_PRIMARY_ID_VALUE.get();
            // 旧值
            Map<String, Object> oldMap = DATABASE_DATA.get();
            // If doBefore stored nothing or the row was not found, there is nothing to compare;
            // the finally block still clears the thread-locals.
            if (StringUtils.isEmpty(oldMap)) {
                return;
            }
            // 新值
            Map<String, Object> newMap = getDatabaseMap(modifyLog.tableName(), modifyLog.tablePrimaryIdName(), tablePrimaryIdValue, modifyLog.excludeFieldNames());
            if (StringUtils.isEmpty(newMap)) {
                return;
            }
            List<ModifyHistoryLog> logList = new ArrayList<>();
            // Only keys of the old snapshot are walked, so a column that appears only in the new
            // read is not logged.
            for (Map.Entry<String, Object> entry : oldMap.entrySet()) {
                String fieldName = entry.getKey();
                // 跳过主键字段
                if(tablePrimaryIdName.equals(fieldName)){
                    continue;
                }
                // Null and empty both become "" and values are compared by their string form; for
                // example, status 1 changed to 2 gives one entry with oldValue "1" and newValue
                // "2", while null changed to "" gives none.
                String oldValue = entry.getValue() == null ? "" : oldMap.get(fieldName).toString();
                String newValue = newMap.get(fieldName) == null ? "" : newMap.get(fieldName).toString();
                if (!oldValue.equals(newValue)) {
                    ModifyHistoryLog historyLog = new ModifyHistoryLog();
                    historyLog.setTableName(modifyLog.tableName());
                    historyLog.setTablePrimaryId(tablePrimaryIdValue);
                    historyLog.setFieldName(fieldName);
                    historyLog.setOldValue(oldValue);
                    historyLog.setNewValue(newValue);
                    historyLog.setCreater("接入系统获取当前登录人的方法");
                    historyLog.setCreateTime(DateUtil.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
                    logList.add(historyLog);
                }
            }
            if (CollectionUtil.isNotEmpty(logList)) {
                // All changes from one call are written in a single batch, and an empty list skips
                // the database.
                modifyHistoryLogService.saveBatch(logList);
            }
        } catch (Exception exp) {
            // Failures while logging are reported but never propagate, so they cannot fail the
            // audited method's result.
            log.error("异常信息:{}", exp.getMessage());
            exp.printStackTrace();
        } finally {
            // Runs on every path, early returns included, because pooled threads serve later
            // requests.
            DATABASE_DATA.remove();
            WEB_TABLE_PRIMARY_ID_VALUE.remove();
        }
    }

    /**
     * 获取数据库对应的值
     * @param tableName 表名
     * @param tablePrimaryIdName 表主键名称
     * @param tablePrimaryIdValue 表主键值
     * @param excludeFieldNames 排除(不记录)的字段名(驼峰式)
     * @return
     */
    public Map<String, Object> getDatabaseMap(String tableName, String tablePrimaryIdName, String tablePrimaryIdValue, String[] excludeFieldNames) {
        // Returns an empty map, never null, when the service returns null (blank arguments or no
        // matching row) or the query throws, so callers only need to test for emptiness.
        Map<String, Object> map = new HashMap<>();
        try {
            Map<String, Object> databaseMap = modifyHistoryLogService.getOldData(tableName, tablePrimaryIdName, tablePrimaryIdValue);
            if (databaseMap == null) {
                return map;
            }
            for (Map.Entry<String, Object> entry : databaseMap.entrySet()) {
                // Keys are converted with toCamelCase; for example, column create_time becomes
                // createTime, which EXCLUDE_PROPERTIES then removes.
                map.put(toCamelCase(entry.getKey()), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldFilter(map, excludeFieldNames);
    }

    /**
     * 获取request参数
     */
    public Map<String, Object> getParamMap(ServletRequest request) {
        Map<String, Object> params = new HashMap<>();
        Map<String, String[]> map = request.getParameterMap();
        // Each parameter's values are merged into one string with StringUtils.join and a comma
        // separator, so a repeated parameter becomes a single entry.
        for (Map.Entry<String, String[]> entry : Collections.unmodifiableMap(map).entrySet()) {
            params.put(entry.getKey(), StringUtils.join(entry.getValue(), ","));
        }
        return params;
    }
    /**
     * 如果是@RequestBody接收参数,参数会在Object[] args中
     * 从参数数组中获取值
     * @param paramsArray
     * @return
     */
    private Map<String, Object> argsArrayToMap(Object[] paramsArray, String tablePrimaryIdName) {
        Map<String, Object> paramsMap = new HashMap<>();
        if (paramsArray != null && paramsArray.length > 0) {
            for (Object o : paramsArray) {
                if(StringUtils.isNotNull(o)){
                    // 如果是主键id的值
                    if(o instanceof Integer || o instanceof Long || o instanceof String){
                        paramsMap.put(tablePrimaryIdName, o.toString());
                    }
                    else{
                        // Other objects contribute their non-blank fields, so a body object with a
                        // field named like the camelCase key supplies the key; later arguments
                        // overwrite earlier entries.
                        paramsMap.putAll(getModifiableFields(o));
                    }
                }
            }
        }
        return paramsMap;
    }

    /**
     * 获取实体类值不为空的字段名称和字段值
     * @param obj
     * @return
     */
    public Map<String, Object> getModifiableFields(Object obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        try {
            // getDeclaredFields reads only the object's own class, so fields inherited from a
            // superclass, including a key declared there, are not found.
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(obj);
                // Null values and values whose text is blank are left out.
                if (value != null && !StrUtil.isBlank(value.toString())) {
                    result.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 驼峰式命名
     */
    public String toCamelCase(String s) {
        char SEPARATOR = '_';
        if (s == null) {
            return null;
        }
        // Names without an underscore come back unchanged, case included; only underscored names
        // are lowercased, so "USER_NAME" gives "userName" while "ID" stays "ID".
        if (s.indexOf(SEPARATOR) == -1) {
            return s;
        }
        s = s.toLowerCase();
        StringBuilder sb = new StringBuilder(s.length());
        boolean upperCase = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each underscore is dropped and the next character is capitalised; repeated
            // underscores act as one, and a trailing one simply disappears.
            if (c == SEPARATOR) {
                upperCase = true;
            } else if (upperCase) {
                sb.append(Character.toUpperCase(c));
                upperCase = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 排除指定的字段名
     * @param map 过滤前的数据
     * @param excludeFieldNames 需要排除(不记录修改日志)的字段名
     * @return
     */
    public Map<String, Object> fieldFilter(Map<String, Object> map, String[] excludeFieldNames) {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isEmpty(map)) {
            return result;
        }
        // 获取字段过滤列表
        List<String> excludeFieldList = new ArrayList<>();
        // Matching is exact and case-sensitive against the converted keys, so excluding "updateBy"
        // removes the column update_by.
        excludeFieldList.addAll(Arrays.asList(excludeFieldNames));
        excludeFieldList.addAll(EXCLUDE_PROPERTIES);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (excludeFieldList.contains(entry.getKey()))
                continue;
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

}
