/*
 * Static helpers for the Samsung Health provider: the start of today in local time, the local
 * offset from UTC, and a carbohydrate energy conversion.
 */
package com.soltetix.partner.shealth.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time and nutrition helpers of the Samsung Health provider.
 */
public final class SHealthUtilityKt {

    /** Local midnight of today, in milliseconds since the epoch. */
    public static final long getStartTimeOfToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    /** The local time zone's offset from UTC at the given time, in milliseconds. */
    public static final long getTimeOffset(long utcMillis) {
        // TimeZone.getOffset includes any daylight saving in force at that instant.
        return TimeZone.getDefault().getOffset(utcMillis);
    }

    /** Carbohydrates give 4 kcal a gram. */
    public static final double convertCarbohydrateGramsToCalorie(double grams) {
        // For example, 25 g gives 100 kcal.
        return grams * 4;
    }
}
