/*
 * Turns milliseconds into m:ss or h:mm:ss, dropping the leftover milliseconds.
 */
package com.elvenix.TamerAshour;

/**
 * Playback time text: 65000 ms gives "1:05" and 3725000 ms gives "1:02:05". An unknown time (-1)
 * or any negative value gives "0:00", the idle text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Trace for 3725000: 3725 s gives 1 hour, 62 % 60 = 2 minutes and 5 seconds; minutes and
        // seconds get a leading 0, giving 1:02:05. 999 ms gives 0:00.
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        StringBuilder text = new StringBuilder();
        // Minutes are padded only after an hour, so 600000 ms is 10:00 and 60000 ms is 1:00.
        if (hours > 0) {
            text.append(hours).append(':');
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        return text.append(seconds).toString();
    }
}
