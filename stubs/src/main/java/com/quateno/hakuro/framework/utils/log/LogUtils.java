package com.quateno.hakuro.framework.utils.log;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the framework library's log helper: joins the parts into one line and logs it
 * through the SLF4J logger of the given name.
 */
public class LogUtils {

    public static void info(String logger, Object... parts) {
        LoggerFactory.getLogger(logger).info(join(parts));
    }

    public static void error(String logger, Object... parts) {
        LoggerFactory.getLogger(logger).error(join(parts));
    }

    private static String join(Object... parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining());
    }
}
