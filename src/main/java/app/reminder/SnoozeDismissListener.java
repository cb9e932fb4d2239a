package app.reminder;

import android.app.Dialog;
import android.view.View;

//EV-OUT import com.soltetix.contour.editview.EditviewActivity;

/**
 * Closes the dialog and hides the edit-view banner. Type-4 reminders are deleted outright instead
 * of snoozed.
 */
class SnoozeDismissListener implements View.OnClickListener {

    final SnoozeConfirmDialog owner;
    final Dialog dialog;

    SnoozeDismissListener(SnoozeConfirmDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        //EV-OUT if(owner.manager.activityContext instanceof EditviewActivity){
        //EV-OUT     ((EditviewActivity) owner.manager.activityContext).hideBottomReminder();
        //EV-OUT }
        if (owner.diabetesType == 4) {
            owner.manager.deleteReminder(owner.reminderId);
        }
    }
}
