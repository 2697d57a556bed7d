/*
 * Small helpers that accept null strings and handle sleep interruption.
 */
package nxd.util;

/**
 * Small null-safe helpers.
 */
public class Utils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static int toInt(String s) {
        try {
            // Null, blank or non-numeric input gives 0: " 12 " gives 12, but "1.5" gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String left(String s, int len) {
        if (s == null) {
            return "";
        }
        // For example, left("abcdef", 3) gives "abc", and a shorter string comes back unchanged.
        return s.length() > len ? s.substring(0, len) : s;
    }

    public static String asString(Object o) {
        return o == null ? "" : o.toString();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets the caller still see the interruption after
            // the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
