/*
 * Formats player positions as minutes and seconds.
 */
package com.mivorio.dev844351.app1016293;

import java.util.Locale;

/**
 * Player times as text.
 */
public class TimeFormat {

    /**
     * Milliseconds as "m:ss", for example 75000 as "1:15"; the minutes go past 59.
     */
    public static String format(int ms) {
        // Division drops the partial second: 1999 ms shows as "0:01".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
