/*
 * Handles the 15-minute choice of the snooze confirm dialog. Outside the edit view it schedules a
 * one-shot reminder 15 minutes ahead under a snooze id. From the edit view it commits a 15-minute
 * countdown and its start time to the edit-view preferences, then schedules the alarm through
 * setSnoozeReminder. It restarts the activity's timer only when the stored event id matches the
 * event on screen.
 */
package app.reminder;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.soltetix.contour.editview.EditviewActivity;

class Remind15Listener implements View.OnClickListener {

    final SnoozeConfirmDialog owner;
    final Dialog dialog;

    Remind15Listener(SnoozeConfirmDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        if(!owner.isFromEditView) {
            // Reusing an id that already ends in "snooze" keeps repeated snoozes under one key:
            // "A1" becomes "A1_snooze", and "A1_snooze" stays as it is.
            String snoozeId = owner.reminderId.endsWith("snooze") ?
                    owner.reminderId : owner.reminderId + "_snooze";
            owner.manager.setReminderFromNow(snoozeId, 15, owner.message, owner.isFromEditView, false);
        }
        else{
            SharedPreferences pref= owner.manager.appContext.getSharedPreferences("pref_editview_reminders", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor=pref.edit();
            // 15*60*1000 is 900000 ms. The same value sets the stored counter, the alarm time and
            // the timer below, so all three agree.
            prefsEditor.putLong("COUNTER", 15*60*1000);
            Long tsnooze = System.currentTimeMillis();
            prefsEditor.putLong("startTime",tsnooze);
            prefsEditor.commit();
            owner.manager.setSnoozeReminder(owner.reminderId,tsnooze+(15*60*1000),owner.message);
            if(owner.manager.activityContext instanceof EditviewActivity) {
                String eventID = ((EditviewActivity) owner.manager.activityContext).getCurrentEvent().getManualReading();
                // An event with no manual reading falls back to its date-time, so either one can
                // match the stored eventID.
                eventID = (eventID == null || eventID.isEmpty() ? ((EditviewActivity) owner.manager.activityContext).getCurrentEvent().getDateTime() : eventID);
                String sprefEventID = pref.getString("eventID", "");

                // The stored id defaults to an empty string, so the timer restarts only for the
                // event the countdown was saved for.
                if(sprefEventID.equals(eventID))
                    ((EditviewActivity)owner.manager.activityContext).startReminderTimer(15*60*1000, true);

            }
        }
    }
}
