/*
 * Null-tolerant emptiness check for strings; whitespace counts as content.
 */
package com.oblara.common;

public class StringUtil {

    /**
     * null 或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
