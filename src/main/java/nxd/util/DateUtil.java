/*
 * Formats the current local date and time with a pattern compiled on each call; "yyyyMMddHHmmss"
 * gives 14 digits, and an invalid pattern throws IllegalArgumentException.
 */
package nxd.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats the local time.
 */
public class DateUtil {

    public static String format(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
