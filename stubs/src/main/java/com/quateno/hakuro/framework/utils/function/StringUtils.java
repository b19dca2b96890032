package com.quateno.hakuro.framework.utils.function;

/**
 * Stand-in for the framework library's string helper.
 */
public class StringUtils {

    public static boolean isNotBlank(String value) {
        return value != null && !value.isBlank();
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
