/*
 * Activity that shows a dialog built by EulaHelper for an integer code taken from the launching
 * intent's "eulaPPcode" extra, and records that code in DataManager. It can show a bare progress
 * spinner, which is dismissed by a local "finishspinner" broadcast or by a result for request code
 * 500; that result also enables the helper's accept button and marks DataManager ready. The
 * receiver is registered only between onResume and onPause.
 */
package com.soltetix.contour;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import app.chart.options.EulaHelper;

import app.util.AppLogger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EulaPPActivity extends Activity {
    private EulaHelper eulaHelper;
    /**
     * Stays -1 when the intent has no "eulaPPcode" extra.
     */
    int eulaCode = -1;
    private ProgressDialog progressDialog;

    /**
     * The code is stored in DataManager even when createDialog returns null and nothing is shown.
     */
    private void showEula(int i) {
        this.eulaHelper = new EulaHelper(this);
        Dialog createDialog = this.eulaHelper.createDialog(i);
        DataManager.getInstance().setEulaCode(i);
        if (createDialog != null) {
            createDialog.show();
        }
    }

    /**
     * Does nothing unless the dialog is showing, so calling it twice, or before showProgress, has
     * no effect.
     */
    public void dismissProgress() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Shows a dialog with an empty title and message, then swaps its content for a ProgressBar
     * built with DataManager's context.
     */
    public void showProgress() {
        this.progressDialog = ProgressDialog.show(this, "", "");
        this.progressDialog.setContentView(new ProgressBar(DataManager.getInstance().getContext()));
    }

    /**
     * Has no effect until showEula has created the helper.
     */
    public void enableAccept() {
        EulaHelper eulaHelper = this.eulaHelper;
        if (eulaHelper != null) {
            eulaHelper.setEnabled(true);
            this.eulaHelper.setButtonColor(getResources().getColor(R.color.eulapp_button_ready_color));
            DataManager.getInstance().setReady(true);
        }
    }

    /**
     * Request code 500 is matched whatever the result code; it closes the spinner and enables
     * accepting.
     */
    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 500) {
            dismissProgress();
            enableAccept();
        }
    }

    /**
     * Passing null to super after a restore means no saved state is restored, and the rest of
     * onCreate still runs even though finish has been called.
     */
    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        // When rebuilt from saved state, the stored code is reset to -1 and the activity finishes.
        if (bundle != null) {
            bundle = null;
            DataManager.getInstance().setEulaCode(-1);
            finish();
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_eulapp);
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(1);
        }
        if (getIntent().getExtras() != null) {
            this.eulaCode = getIntent().getExtras().getInt("eulaPPcode", this.eulaCode);
            showEula(this.eulaCode);
            return;
        }
        AppLogger.debug("EULAPP", "Bundle extras are null");
    }

    /**
     * Unregistering here pairs with the registration in onResume, so broadcasts are handled only
     * while the activity is in the foreground.
     */
    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter("finishspinner"));
    }

    /**
     * Dismisses the spinner when a "finishspinner" local broadcast arrives.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            EulaPPActivity.this.dismissProgress();
        }
    };
}
