/*
 * A Runnable, posted by showSnoozePromptDialog, that shows the first reminder prompt with the
 * message, a Snooze button and an OK button. Snooze hands over to the confirm dialog through
 * SnoozeClickListener, and OK goes to PromptOkListener; both listeners read this object's fields.
 * The dialog is built on the manager's appContext, which the posting method has already cast to an
 * Activity.
 */
package app.reminder;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltetix.contour.R;

class SnoozePromptDialog implements Runnable {

    final ReminderManager manager;
    final String message;
    final int diabetesType;
    final String reminderId;
    final boolean isFromEditView;

    SnoozePromptDialog(ReminderManager manager, String message, int diabetesType, String reminderId, boolean isSetFromEditView) {
        this.manager = manager;
        this.message = message;
        this.diabetesType = diabetesType;
        this.reminderId = reminderId;
        this.isFromEditView = isSetFromEditView;
    }

    public void run() {
        // Built on appContext, unlike the confirm dialog, which uses activityContext.
        Dialog remindDialog = new Dialog(manager.appContext, android.R.style.Theme_Black_NoTitleBar);
        remindDialog.setContentView(R.layout.reminder_snooze_prompt);
        remindDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        remindDialog.setTitle(null);

        TextView messageView = (TextView) remindDialog.findViewById(R.id.reminderMessageTV);
        messageView.setTypeface(manager.getAvenirTypeface());
        messageView.setText(message);
        // The window is sized to fill the screen before show(). The buttons are wired after
        // show(), within this same runnable on the UI thread.
        manager.sizeDialogToWindow(remindDialog);
        remindDialog.show();

        Button button = (Button) remindDialog.findViewById(R.id.snoozeButton);
        button.setTypeface(manager.getAvenirTypeface());
        LinearLayout divider = (LinearLayout) remindDialog.findViewById(R.id.divider);
        button.setOnClickListener(new SnoozeClickListener(this, remindDialog));
        button = (Button) remindDialog.findViewById(R.id.okButton);
        button.setTypeface(manager.getAvenirTypeface());
        button.setOnClickListener(new PromptOkListener(this, remindDialog));
    }
}
