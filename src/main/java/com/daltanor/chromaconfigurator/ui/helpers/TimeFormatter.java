/*
 * Expresses a duration in seconds in its largest whole unit: seconds under a minute, minutes under
 * an hour, hours otherwise, always rounded down. format gives only the number, format with a
 * context gives the matching plural unit word, and formatWithValue gives the unit with the number
 * filled in.
 */
package com.daltanor.chromaconfigurator.ui.helpers;

import android.content.Context;

import com.daltanor.chromaconfigurator.R;

import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    private static final long SECONDS_IN_MINUTE = TimeUnit.MINUTES.toSeconds(1);

    public static String format(long seconds) {
        if (seconds < SECONDS_IN_MINUTE) {
            return String.valueOf(seconds);
        }

        // Example: 125 s gives 2 minutes; 7300 s gives 121 minutes and so 2 hours.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        // SECONDS_IN_MINUTE is 60, the same as the number of minutes in an hour.
        if (minutes < SECONDS_IN_MINUTE) {
            return String.valueOf(minutes);
        }

        return String.valueOf(TimeUnit.MINUTES.toHours(minutes));
    }

    public static String format(Context context, long seconds) {
        if (seconds < SECONDS_IN_MINUTE) {
            return context.getResources().getQuantityString(R.plurals.time_seconds, pluralIndex(seconds));
        }

        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        if (minutes < SECONDS_IN_MINUTE) {
            return context.getResources().getQuantityString(R.plurals.time_minutes, pluralIndex(minutes));
        }

        return context.getResources().getQuantityString(R.plurals.time_hours, pluralIndex(TimeUnit.MINUTES.toHours(minutes)));
    }

    public static String formatWithValue(Context context, long seconds) {
        if (seconds < SECONDS_IN_MINUTE) {
            return context.getResources().getQuantityString(R.plurals.time_seconds_with_value, pluralIndex(seconds), seconds);
        }

        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        if (minutes < 60) {
            return context.getResources().getQuantityString(R.plurals.time_minutes_with_value, pluralIndex(minutes), minutes);
        }

        long hours = TimeUnit.MINUTES.toHours(minutes);
        return context.getResources().getQuantityString(R.plurals.time_hours_with_value, pluralIndex(hours), hours);
    }

    private static int pluralIndex(long count) {
        // Exactly one selects the singular form; any other count is replaced by a large number, so
        // the form for large counts is chosen rather than the one for the actual count.
        return count == 1 ? 1 : Integer.MAX_VALUE;
    }
}
