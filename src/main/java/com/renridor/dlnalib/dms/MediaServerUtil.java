/*
 * Formats a number of seconds as a clock-style duration, leaving out the hour field for values
 * under one hour.
 */
package com.renridor.dlnalib.dms;

public class MediaServerUtil {
    private static final int SECONDS_OF_HOUR = 60 * 60;
    public static final String TIME_SEPARATOR_COLON = ":";
    public static final String TIME_SEPARATOR_DOT = ".";
    public static final String TIME_STRING_ZERO = "00:00";

    public static String toTimeString(long seconds) {
        return toTimeString(seconds, TIME_SEPARATOR_COLON);
    }

    /**
     * Every field is zero-padded to two digits, so 125 gives 02:05 and 3725 gives 01:02:05. Hours
     * of 100 or more print all their digits. The separator goes between each pair of fields.
     */
    public static String toTimeString(long seconds, String timeSeparator) {
        long h = seconds / (SECONDS_OF_HOUR);
        long m = (seconds % (SECONDS_OF_HOUR)) / 60;
        long s = seconds % 60;
        return seconds < SECONDS_OF_HOUR
                ? (m < 10 ? "0" : "") + m + timeSeparator + (s < 10 ? "0" : "") + s
                : (h < 10 ? "0" : "") + h + timeSeparator + (m < 10 ? "0" : "") + m + timeSeparator + (s < 10 ? "0" : "") + s;
    }
}
