/*
 * A WakeReminderIntentService subclass that adds no behaviour, with its constructor simply
 * forwarding.
 */
package com.soltetix.contour.reminders;

import android.content.Context;

import androidx.work.WorkerParameters;

public class ReminderService extends WakeReminderIntentService {

    public ReminderService(Context context, WorkerParameters params) {
        super(context, params);
    }
}
