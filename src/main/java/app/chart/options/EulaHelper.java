package app.chart.options;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.EulaPPActivity;
import com.soltetix.contour.R;

/**
 * The licence agreement and privacy policy dialog of EulaPPActivity. "Read" asks the core for the
 * document of the code and shows the spinner; Accept stays off until the activity gets the viewer's
 * result (request 500). Accepting tells the core, keeps Onyx_Pref "eulaPPAccepted" for the next
 * start and closes the activity.
 */
public class EulaHelper {
    private final Activity activity;
    private Button acceptButton;

    public EulaHelper(Activity activity) {
        this.activity = activity;
    }

    /** No dialog for a negative code. */
    public Dialog createDialog(final int code) {
        if (code < 0) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.eula_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.findViewById(R.id.eulapp_read).setOnClickListener(v -> {
            ((EulaPPActivity) activity).showProgress();
            DataManager.getInstance().getLogger().getFileNameForPrivacyPolicyEULA(code);
        });
        acceptButton = (Button) dialog.findViewById(R.id.eulapp_accept);
        setEnabled(false);
        setButtonColor(activity.getResources().getColor(R.color.eulapp_button_wait_color));
        acceptButton.setOnClickListener(v -> {
            DataManager.getInstance().getLogger().setPrivacyPolicyEULAAcceptStatus(1);
            activity.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit().putBoolean("eulaPPAccepted", true).apply();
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
