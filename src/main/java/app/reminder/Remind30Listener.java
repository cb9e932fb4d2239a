/*
 * Handles the 30-minute choice, which the confirm dialog wires only outside the edit view. It
 * dismisses the dialog and schedules a one-shot reminder through
 * ReminderManager.setReminderFromNow, which also stores the record because the id ends in
 * "snooze".
 */
package app.reminder;

import android.app.Dialog;
import android.view.View;

/**
 * Snoozes for 30 minutes under the same snooze id as the 15-minute choice.
 */
class Remind30Listener implements View.OnClickListener {

    final SnoozeConfirmDialog owner;
    final Dialog dialog;

    Remind30Listener(SnoozeConfirmDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        String snoozeId = owner.reminderId.endsWith("snooze") ?
                owner.reminderId : owner.reminderId + "_snooze";
        owner.manager.setReminderFromNow(snoozeId, 30, owner.message, owner.isFromEditView, false);
    }
}
