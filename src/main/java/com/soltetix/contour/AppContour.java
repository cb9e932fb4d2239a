/*
 * Starts the app's shared services in onCreate, in order: logging config, activity tracking,
 * DataManager, analytics, the notification channel and the partner handler thread. It keeps a
 * static handle to itself, owns one ReadingStore for the process and gives WorkManager its
 * configuration.
 */
package com.soltetix.contour;

import android.app.Application;
import android.webkit.WebView;

import androidx.work.Configuration;

import com.soltetix.contour.core.ReadingStore;

import app.analytics.AnalyticsProxy;
import app.pairing.PartnerHealthDataProviderProxy;
import app.reminder.ActivityHelper;
import app.util.AppLogger;

/**
 * The application: sets up what receivers and workers need before any screen.
 */
public class AppContour extends Application implements Configuration.Provider {

    /**
     * Null until onCreate runs.
     */
    private static AppContour instance;
    private final ReadingStore readingStore = new ReadingStore();
    private WebView webView;

    public static AppContour getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Logging is configured first, so the later steps can log.
        AppLogger.loadConfig(this);
        ActivityHelper.register(this);
        // Initialized with the application before any activity; MainActivity.onCreate calls init
        // again with itself.
        DataManager.getInstance().init(this);
        AnalyticsProxy.initialize(this, getString(R.string.app_center_secret));
        FirebaseService.createChannel(this);
        PartnerHealthDataProviderProxy.startHandlerThread();
    }

    public ReadingStore getReadingStore() {
        return readingStore;
    }

    /** The bolus calculator page's WebView while that screen is open. */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /** WorkManager starts on first use (reminder alarms) with the default setup. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // As a Configuration.Provider, the app lets WorkManager build itself from this
        // configuration the first time it is used.
        return new Configuration.Builder().build();
    }
}
