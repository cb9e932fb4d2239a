/*
 * Shows a URL from the launching intent in a WebView with pull-to-refresh and a progress bar.
 * onCreate binds the views, reads the URL into currentUrl and calls loadPage. Swipe refresh and
 * the offline retry dialog call loadPage again. Each loadPage reconfigures the WebView through
 * configureWebView, which loads either the URL or an inline error page. Page JavaScript talks back
 * through an "Android" bridge, which can close the screen or hand web links to an external app,
 * and through an AnalyticsBridge object.
 */
package com.soltetix.contour;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.analytics.AnalyticsBridge;
import app.util.NetworkUtil;

public final class InternalWebActivity extends AppCompatActivity {
	public WebView webView;
	public ProgressBar progressBar;
	public SwipeRefreshLayout swipeRefreshLayout;
	private String  currentUrl = " ";


	/**
	 * Runs on every load, so the cache is cleared and both bridges are added again each time.
	 */
	@SuppressLint({ "JavascriptInterface" })
	public final void configureWebView(String url) {
		WebView browser = this.getWebView();
		browser.clearCache(true);
		browser.getSettings().setJavaScriptEnabled(true);
		// When offline, an inline HTML message built from a string resource is shown instead of
		// the URL.
		if (NetworkUtil.Companion.isNetworkAvailable(this)) {
			browser.loadUrl(url);
		} else {
			String errorHtml = this.buildErrorPage();
			browser.loadData(errorHtml, "text/html; charset=utf-8", "UTF-8");
		}

		WebSettings settings = browser.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		browser.addJavascriptInterface(new Object() {
			// Closes the page on "Close"/"Skip" messages and opens http links in the browser
			@JavascriptInterface
			public final void javascriptInjector(String data) {
				if (!data.contains("Close") && !data.contains("Skip")) {
					if (data.startsWith("http") && isWebLink(data)) {
						InternalWebActivity.this.openInBrowser(data);
					}

				} else {
					InternalWebActivity.this.finishActivity();
				}
			}
		}, "Android");
		browser.addJavascriptInterface(new AnalyticsBridge(getApplication()), "AnalyticsBridge");
		browser.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL here keeps every link navigation inside this
			// WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The spinner shown by loadPage is hidden on both success and error, so a failed
				// load does not leave it visible.
				InternalWebActivity.this.getProgressBar().setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				InternalWebActivity.this.getProgressBar().setVisibility(View.GONE);
			}
		});
	}


	public final void readUrlFromIntent() {
		// String.valueOf turns the extra into text before the length check, and that same text is
		// what loadPage later receives.
		if (String.valueOf(this.getIntent().getStringExtra("URL")).length() > 0) {
			currentUrl = String.valueOf(this.getIntent().getStringExtra("URL"));
			Log.d("url123",currentUrl);
		}
	}

	public final WebView getWebView() {
		return this.webView;
	}

	public final void setWebView(WebView view) {
		this.webView = view;
	}

	public final ProgressBar getProgressBar() {
		return this.progressBar;
	}

	public final void setProgressBar(ProgressBar bar) {
		this.progressBar = bar;
	}



	public final void setSwipeRefreshLayout(SwipeRefreshLayout layout) {
		this.swipeRefreshLayout = layout;
	}

	public final SwipeRefreshLayout getSwipeRefreshLayout() {
		return this.swipeRefreshLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internal_web);
		View view = findViewById(R.id.webview);
		this.setWebView((WebView)view);
		view = findViewById(R.id.progressBar);
		this.setProgressBar((ProgressBar)view);
		view = this.findViewById(R.id.swipe);
		this.setSwipeRefreshLayout((SwipeRefreshLayout)view);
		this.readUrlFromIntent();
		// Refresh reloads currentUrl and then stops the refresh indicator right away, without
		// waiting for the page to finish.
		this.getSwipeRefreshLayout().setOnRefreshListener(() -> {
			refreshPage(this);
		});
		this.loadPage(this.currentUrl);
	}



	private final void finishActivity() {
		this.finish();
	}

	private final String buildErrorPage() {
		String message = this.getString(R.string.comm_unableconnectinternet);
		return "<!DOCTYPE html><html><body><h2>" + message + "</h2></body> </html>";
	}

	private static final void refreshPage(InternalWebActivity activity) {
		activity.loadPage(activity.currentUrl);
		activity.getSwipeRefreshLayout().setRefreshing(false);
	}

	private static boolean isWebLink(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equals(scheme) || "https".equals(scheme);
	}

	private final void openInBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.startActivity(intent);
	}

	private final void showRetryDialog(String url) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);


		// The dialog can't be cancelled, so the user must pick Retry, which calls loadPage again,
		// or Close, which finishes the activity.
		dialogBuilder.setMessage(R.string.comm_unableconnectinternet).setCancelable(false).setPositiveButton(R.string.comm_retry, (dialog, which) -> retryLoad(this, url, dialog, which)).setNegativeButton(R.string.comm_closebtn, (dialog, which) -> closeOnDismiss(this, dialog, which));
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
		// The buttons are looked up after show(), once the dialog has created them.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
	}


	/**
	 * Offline, the spinner is hidden and the retry dialog appears. configureWebView still runs, so
	 * the error page shows behind the dialog.
	 */
	private final void loadPage(String url) {
		if (NetworkUtil.Companion.isNetworkAvailable(this)) {
			this.getProgressBar().setVisibility(View.VISIBLE);
		} else {
			this.getProgressBar().setVisibility(View.GONE);
			this.showRetryDialog(url);
		}

		this.configureWebView(url);
	}

	private static final void retryLoad(InternalWebActivity activity, String url, DialogInterface dialog, int which) {
		activity.loadPage(url);
	}

	private static final void closeOnDismiss(InternalWebActivity activity, DialogInterface dialog, int which) {
		activity.finish();
	}
}
