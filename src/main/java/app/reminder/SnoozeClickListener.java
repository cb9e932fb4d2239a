/*
 * Handles the prompt's Snooze button. It dismisses the prompt and asks ReminderManager to show the
 * confirm dialog with the prompt's type, message, id and edit-view flag.
 */
package app.reminder;

import android.app.Dialog;
import android.view.View;

class SnoozeClickListener implements View.OnClickListener {

    final SnoozePromptDialog owner;
    final Dialog dialog;

    SnoozeClickListener(SnoozePromptDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        owner.manager.showSnoozeConfirmPopup(owner.diabetesType, owner.message, owner.reminderId, owner.isFromEditView);
    }
}
