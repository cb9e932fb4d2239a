/*
 * Shows a title-less dialog with an about message and the app's version name followed by a build
 * date string. The constructor reads the version from the package manager at once, so the text is
 * ready when onCreate inflates the layout and fills the two text views. The single button closes
 * the dialog through onClick.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

/**
 * Dialog showing the about message and the app version
 */
public class AboutDialog extends Dialog implements View.OnClickListener {
    String versionName;
    int versionCode;
    private Activity activity;
    private Button okButton;

    public AboutDialog(Activity a) {
        super(a);
        this.activity = a;
        loadVersionInfo();
    }

    /**
     * Loads version name and code from the package info
     */
    private void loadVersionInfo() {
        try {
            // Both values come from the package info of the hosting activity's own package. If
            // that lookup fails they stay null and 0, and the content then reads "Version null".
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            DataManager.getInstance().getLogger().logMessage(2, "ANDROID", 408, "Package name not found");
            if(AppLogger.logsEnabled)e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the OK button has this listener set, so any other id is ignored.
        if (view.getId() == R.id.btn_yes) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        String headerMessage;
        String contents;

        okButton = (Button) findViewById(R.id.btn_yes);
        okButton.setText(R.string.comm_okbtn);
        okButton.setOnClickListener(this);

        headerMessage = activity.getString(R.string.about_msg);
        contents = "Version " + versionName + " \n" +
                activity.getString(R.string.build_version_date);
        TextView headerTextView = (TextView) findViewById(R.id.txt_titleAbout);
        headerTextView.setText(headerMessage);
        TextView contentTextView = (TextView) findViewById(R.id.txt_msgAbout);
        contentTextView.setText(contents);
    }
}
