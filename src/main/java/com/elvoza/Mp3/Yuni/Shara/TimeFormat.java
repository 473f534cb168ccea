/*
 * Turns a millisecond count into a minutes:seconds label.
 */
package com.elvoza.Mp3.Yuni.Shara;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss (for example 65000 gives "1:05").
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int milliseconds) {
        // Integer division drops the remainder, so 1999 gives "0:01". Minutes are not capped at
        // 60, so 3725000 gives "62:05". Locale.US keeps the digits ASCII.
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
