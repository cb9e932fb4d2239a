/*
 * Hosts the bolus estimator screen as a full-screen WebView that loads a bundled HTML page and
 * exposes two JavaScript interfaces to it. onCreate sets up the WebView, registers it with the app
 * singleton, opens the shared preferences and then builds a comma-separated parameter string from
 * the launching intent's extras, which getBolusParams returns. Snooze prompts and the reminder
 * context go to ReminderManager.
 */
package com.soltetix.contour.editview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.soltetix.contour.AppContour;
import com.soltetix.contour.ContourCallbacks;
import com.soltetix.contour.core.ReadingStore;
import app.analytics.AnalyticsBridge;
import app.model.SnoozeDialogCallback;
import app.reminder.ReminderManager;

/**
 * Holds the webview handle for the bolus screen.
 * Delegates snooze prompts to ReminderManager.
 */
public class BolusActivity extends Activity implements SnoozeDialogCallback, ContourCallbacks{
	private static int sRequestCode;
	public static int defaultIndex = -1;
	SharedPreferences prefs;
	/**
	 * WebView for the HTML
	 */
	private WebView webView;
	/**
	 * Built by loadBolusParams at the end of onCreate and null before that.
	 */
	private String bolusParams;
	final String[] insulinNames = {"Humalog", "Novolog", "Apidra", "Humulin", "Novolin"};
	public Context context;
	/**
	 * Copied from the BC_BOLUS_ADDED_FLAG extra; true switches loadBolusParams into revisit mode.
	 */
	boolean bolusAdded;
	
	private ReadingStore store;

	
	/**
	 * Builds the bolus calculator parameter string from the
	 * values passed in the launching intent.
	 */
	private void loadBolusParams() {
		Intent myIntent = getIntent();
		int prev_mealmarkType = 0;
		
		prev_mealmarkType = myIntent.getIntExtra("BC_MEALMARK_TYPE", 0);
		float bgResultValue = myIntent.getFloatExtra("BC_BG_VALUE", 0);
		int bgrange = myIntent.getIntExtra("BC_BG_RANGE", 0);
		int mealmark = myIntent.getIntExtra("BC_MEALMARK", 0);
		float lowvalue = myIntent.getFloatExtra("BC_TARGET_LOW", 0);
		float highvalue = myIntent.getFloatExtra("BC_TARGET_HIGH", 0);
		boolean isExerciseAdded = myIntent.getBooleanExtra("BC_EXERCISE_ADDED",
				false);
		float carbMealmarkValue = myIntent.getFloatExtra("BC_TOTAL_CARBS", 0);
		int prev_seldMealIdx = myIntent.getIntExtra("BC_MANUAL_CARBS", 0);
		int prev_totEnteredMin = myIntent.getIntExtra("BC_TOTAL_MIN", 0);
		int revisitflag = 0;
		float prevIdealBG = 0;
		String curReadingTime = myIntent.getStringExtra("BC_CUR_READING_TIME");
		// Without this, string concatenation would write the text null after curbgtime.
		if (curReadingTime == null)
			curReadingTime = "";

		bolusAdded = myIntent.getBooleanExtra("BC_BOLUS_ADDED_FLAG", false);
		// On a revisit, the ideal BG comes from preferences. Exercise minutes also come from
		// preferences unless the intent says exercise was added, so with exercise false the
		// intent's BC_TOTAL_MIN is overridden by the stored value.
		if (bolusAdded) {
			revisitflag = 1;
			prevIdealBG = prefs.getFloat("BC_IDEALBG", 0);
			if (isExerciseAdded == false)
				prev_totEnteredMin = prefs.getInt("BC_TOTAL_MIN", 0);
		}

		// Each key:value pair ends with a comma, so the string has a trailing comma. Floats print
		// in Java form: a BG of 120 gives bgresultvalue:120.0, and a first visit gives
		// revisitflag:0,previdealbloodsugar:0.0.
		bolusParams = "curbgtime:" + curReadingTime + ",revisitflag:"
				+ revisitflag + ",previdealbloodsugar:" + prevIdealBG
				+ ",enteredcarbs:" + carbMealmarkValue + ",manualcarbs:"
				+ prev_seldMealIdx + ",enteredexermin:" + prev_totEnteredMin
				+ ",mealmarktype:" + prev_mealmarkType + ",bgresultvalue:"
				+ bgResultValue + ",bgrange:" + bgrange + ",mealmark:"
				+ mealmark + ",rangelow:" + lowvalue + ",rangehigh:"
				+ highvalue + ",";
	}

	@Override
	public String getBolusParams() {
		return bolusParams;
	}

	/**
	 * Writes a static field shared by all instances of this activity.
	 */
	public static void setRequestCode(int i) {
    	sRequestCode = i;
    }

	/**
	 * This create the webview which loads the HTML file for bolus estimator screen.
	 * Also sets all the required settings required for the web view.
	 * 
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		store = AppContour.getInstance().getReadingStore();
		webView = new WebView(this);
		webView.setBackgroundColor(Color.parseColor("#0D1A26"));
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		webSettings.setDomStorageEnabled(true);
		
		/**
		 * Allow the JS to load resources using file:// URLs.
		 */
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccessFromFileURLs(true);
		
		webSettings.setAllowContentAccess(true);
		
		webView.setWebChromeClient(new WebChromeHandler(this));
		
		webView.addJavascriptInterface(new JsBridge(this, this), "AndroidInterface");
		webView.addJavascriptInterface(new AnalyticsBridge(getApplication()), "AnalyticsBridge");
		setContentView(webView);
		
		webView.loadUrl("file:///android_asset/WebContent/html/boluscal.html");
		
		// Publishes this WebView through the app-wide singleton so other code can reach it.
		AppContour.getInstance().setWebView(webView);
		
		prefs = this.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE);
		// Must come after prefs is assigned, because loadBolusParams reads prefs on the revisit
		// path and would otherwise throw a NullPointerException.
		loadBolusParams();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Gives the reminder singleton this activity as its context each time the screen resumes.
		ReminderManager.getInstance(this).setContext(this);
	}

	/**
	 * Delegate to ReminderManager
	 */
	@Override
	public void showSnoozePromptDialog(int snoozeTime, String time, String message, boolean repeat) {
		ReminderManager.getInstance(this).showSnoozePromptDialog(snoozeTime, time, message, repeat);
	}

}
