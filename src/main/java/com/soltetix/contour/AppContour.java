package com.soltetix.contour;

import android.app.Application;

import androidx.work.Configuration;

import app.reminder.ActivityHelper;
import app.util.AppLogger;

/**
 * The application: sets up what receivers and workers need before any screen.
 */
public class AppContour extends Application implements Configuration.Provider {

    private static AppContour instance;

    public static AppContour getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.loadConfig(this);
        ActivityHelper.register(this);
        FirebaseService.createChannel(this);
    }

    /** WorkManager starts on first use (reminder alarms) with the default setup. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
