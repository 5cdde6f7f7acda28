package com.almedor.mer_owolk;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, with the hours in front past an hour (h:mm:ss).
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long ms) {
        final long seconds = Math.max(0, ms) / 1000;
        final long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
