package com.bradazo.tool.modifyLog.annotaton;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据修改自定义注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface ModifyLog {

    /**
     * 设置表名
     */
    String tableName() default "";

    /**
     * 表主键名称(默认：id)
     */
    String tablePrimaryIdName() default "id";

    /**
     * 不需要记录操作历史的字段名(默认为空:全部记录)
     */
    String[] excludeFieldNames() default {};
}
