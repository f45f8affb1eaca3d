package com.teldelio.khanbi.utils;

import java.util.Locale;

/**
 * Formats a media position or duration given in milliseconds as mm:ss, or h:mm:ss from an hour on.
 */
public class TimeConverter {

    public static String milliSecondsToReadableTime(long milliSeconds) {
        // Integer division drops the leftover milliseconds: 59,999 ms shows as 00:59, and
        // 3,725,000 ms shows as 1:02:05.
        long totalSeconds = milliSeconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
