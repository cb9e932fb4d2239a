/*
 * Handles the confirm dialog's dismiss/OK button. It closes the dialog and, when the activity
 * context is the edit view, hides that view's bottom reminder. It deletes the reminder only when
 * its diabetesType is 4.
 */
package app.reminder;

import android.app.Dialog;
import android.view.View;

import com.soltetix.contour.editview.EditviewActivity;

class SnoozeDismissListener implements View.OnClickListener {

    final SnoozeConfirmDialog owner;
    final Dialog dialog;

    SnoozeDismissListener(SnoozeConfirmDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        if(owner.manager.activityContext instanceof EditviewActivity){
            ((EditviewActivity) owner.manager.activityContext).hideBottomReminder();
        }
        if (owner.diabetesType == 4) {
            owner.manager.deleteReminder(owner.reminderId);
        }
    }
}
