package app.reminder;

import android.app.Dialog;
import android.view.View;

//EV-OUT import com.soltetix.contour.editview.EditviewActivity;

/**
 * Dismisses the prompt. Only type-4 reminders are deleted, and only for those is the edit-view
 * banner hidden.
 */
class PromptOkListener implements View.OnClickListener {

    final SnoozePromptDialog owner;
    final Dialog dialog;

    PromptOkListener(SnoozePromptDialog owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        if (owner.diabetesType == 4) {
            owner.manager.deleteReminder(owner.reminderId);
            //EV-OUT if(owner.manager.activityContext instanceof EditviewActivity){
            //EV-OUT     ((EditviewActivity) owner.manager.activityContext).hideBottomReminder();
            //EV-OUT }
        }
    }
}
