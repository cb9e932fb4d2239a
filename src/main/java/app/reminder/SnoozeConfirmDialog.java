/*
 * A Runnable, posted by showSnoozeConfirmPopup, that builds and shows the snooze choice dialog on
 * the UI thread using the manager's activityContext. From the edit view, only the 15-minute and OK
 * buttons show; otherwise the remind, 30-minute and dismiss buttons show. Each button gets a
 * listener that holds this object and reads its fields to act on the reminder.
 */
package app.reminder;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltetix.contour.R;

class SnoozeConfirmDialog implements Runnable {

    final ReminderManager manager;
    final String message;
    final boolean isFromEditView;
    final String reminderId;
    final int diabetesType;

    SnoozeConfirmDialog(ReminderManager manager, String message, boolean isFromEditView,
                        String reminderId, int diabetesType) {
        this.manager = manager;
        this.message = message;
        this.isFromEditView = isFromEditView;
        this.reminderId = reminderId;
        this.diabetesType = diabetesType;
    }

    public void run() {
        // activityContext must be set through setContext first, since the dialog needs a context
        // that can host a window.
        Dialog dialog = new Dialog(manager.activityContext, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.reminder_snooze_confirm);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle(null);

        TextView messageView = (TextView) dialog.findViewById(R.id.reminderMessageTV);
        messageView.setText(message);
        // Only the label of the first button differs: a fixed 15-minute text from the edit view,
        // and the remind text otherwise. Remind15Listener handles both.
        if(isFromEditView){
            TextView remindIn15MinsButton =  (TextView)dialog.findViewById(R.id.remindIn15MinsButton);
            remindIn15MinsButton.setTypeface(manager.getAvenirTypeface());
            remindIn15MinsButton.setText(R.string.remindersnotification15min);
        }
        else{
            TextView remindIn15MinsButton =  (TextView)dialog.findViewById(R.id.remindIn15MinsButton);
            remindIn15MinsButton.setTypeface(manager.getAvenirTypeface());
            remindIn15MinsButton.setText(R.string.remindersnotificationremindbtn);
        }
        // The dialog is sized to fill the window before show().
        manager.sizeDialogToWindow(dialog);
        dialog.show();
        // This view is looked up as a TextView above and as a Button here, which works because
        // Button extends TextView.
        Button button = (Button) dialog.findViewById(R.id.remindIn15MinsButton);
        button.setTypeface(manager.getAvenirTypeface());
        button.setOnClickListener(new Remind15Listener(this,dialog));
        button = (Button) dialog.findViewById(R.id.remindIn30MinsButton);
        button.setTypeface(manager.getAvenirTypeface());
        LinearLayout divider = (LinearLayout) dialog.findViewById(R.id.divider);
        // The 30-minute listener and the divider are tied to the same flag, so a hidden button
        // never has a listener.
        if(isFromEditView) {
            button.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        else {
            button.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            button.setOnClickListener(new Remind30Listener(this,dialog));
        }
        button = (Button) dialog.findViewById(R.id.dismissButton);
        button.setTypeface(manager.getAvenirTypeface());
        // The label uses the OK string from the edit view and the dismiss string otherwise.
        // SnoozeDismissListener handles both cases.
        button.setText((isFromEditView == true)? R.string.comm_okbtn : R.string.remindersnotificationdismissbtn);
        button.setOnClickListener(new SnoozeDismissListener(this,dialog));
    }

}
