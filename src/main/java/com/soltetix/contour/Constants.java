/*
 * Holds the entry screen's fixed duration labels, built once in a static block; the class cannot
 * be instantiated.
 */
package com.soltetix.contour;

/**
 * Fixed values of the entry screen.
 */
public final class Constants {

    /** Activity durations in minutes offered by the duration wheel: "0" to "300" in 5-minute steps (index = minutes / 5). */
    public static final String[] DURATION_VALUES = new String[61];

    static {
        // 61 entries: index 0 gives "0", index 12 gives "60" and index 60 gives "300".
        for (int i = 0; i < DURATION_VALUES.length; i++) {
            DURATION_VALUES[i] = Integer.toString(i * 5);
        }
    }

    private Constants() {
    }
}
