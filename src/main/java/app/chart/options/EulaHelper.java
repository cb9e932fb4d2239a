/*
 * Builds a full-screen dialog for one document code and wires its two buttons to the core and to
 * the file viewer. The broadcast receiver is registered only while the dialog's window is
 * attached, so a fetched file opens only while the dialog is on screen. Accept's enabled state and
 * text colour are driven from outside through setEnabled and setButtonColor. Both need
 * createDialog to have run first, since acceptButton is only assigned there.
 */
package app.chart.options;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.EulaPPActivity;
import com.soltetix.contour.R;
import com.soltetix.contour.reportview.FileViewActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The licence agreement and privacy policy dialog of EulaPPActivity. "Read" asks the core for the
 * document of the code and shows the spinner; the core's "eulappfile" broadcast names the fetched
 * file, which opens in the viewer for request 500. Accept stays off until the activity gets the
 * viewer's result. Accepting tells the core, keeps Onyx_Pref "eulaPPAccepted" for the next start
 * and closes the activity.
 */
public class EulaHelper {
    private final Activity activity;
    private Button acceptButton;
    /**
     * Takes the file name from the broadcast and passes it to the viewer with file type 1 and the
     * dialog title. The result comes back to the activity under request code 500.
     */
    private final BroadcastReceiver fileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.startActivityForResult(new Intent(activity, FileViewActivity.class)
                    .putExtra("filename", intent.getStringExtra("filename")).putExtra("filetype", 1)
                    .putExtra("eupptitle", activity.getString(R.string.eulapp_title)), 500);
        }
    };

    public EulaHelper(Activity activity) {
        this.activity = activity;
    }

    /** No dialog for a negative code. */
    public Dialog createDialog(final int code) {
        // Callers must handle a null dialog.
        if (code < 0) {
            return null;
        }
        // The no-title theme fills the screen. The transparent window background lets the layout's
        // own shapes show through.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.eula_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back key and outside touches cannot close it, so Accept is the only way out.
        dialog.setCancelable(false);
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Unregistering first means a repeated attach never leaves two registrations,
                // which would open the viewer twice for one broadcast.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(fileReceiver);
                LocalBroadcastManager.getInstance(activity).registerReceiver(fileReceiver, new IntentFilter("eulappfile"));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Once the dialog is gone, a late broadcast is ignored.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(fileReceiver);
            }
        });
        dialog.findViewById(R.id.eulapp_read).setOnClickListener(v -> {
            ((EulaPPActivity) activity).showProgress();
            DataManager.getInstance().getLogger().getFileNameForPrivacyPolicyEULA(code);
        });
        acceptButton = (Button) dialog.findViewById(R.id.eulapp_accept);
        // Accept starts disabled in the wait colour until the activity switches it on.
        setEnabled(false);
        setButtonColor(activity.getResources().getColor(R.color.eulapp_button_wait_color));
        acceptButton.setOnClickListener(v -> {
            DataManager.getInstance().getLogger().setPrivacyPolicyEULAAcceptStatus(1);
            // The flag is written with apply before finish, so the next start can skip the dialog.
            activity.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit().putBoolean("eulaPPAccepted", true).apply();
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(fileReceiver);
            dialog.dismiss();
            activity.finish();
        });
        return dialog;
    }

    public void setEnabled(boolean enabled) {
        acceptButton.setEnabled(enabled);
    }

    public void setButtonColor(int color) {
        acceptButton.setTextColor(color);
    }
}
