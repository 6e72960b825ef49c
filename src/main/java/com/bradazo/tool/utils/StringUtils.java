/*
 * Adds Map and Object null checks to the commons-lang3 string helpers it inherits.
 */
package com.bradazo.tool.utils;

import java.util.Map;

/**
 * 字符串工具类
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 判断一个Map是否为空
     */
    public static boolean isEmpty(Map<?, ?> map) {
        // A null map counts as empty.
        return map == null || map.isEmpty();
    }

    /**
     * 判断一个对象是否非空
     */
    public static boolean isNotNull(Object object) {
        return object != null;
    }
}
