/*
 * isEmpty is true for null or zero length; whitespace counts as content.
 */
package com.netease.util;

/**
 * 字符串操作工具.
 *
 */
public final class StringUtil {

    public static boolean isEmpty(String source){
        return source == null || source.length() == 0;
    }
}
