package com.soltetix.contour;

import android.app.Application;

import app.pairing.PartnerHealthDataProviderProxy;
import app.util.AppLogger;

/**
 * The application: sets up what receivers and workers need before any screen.
 */
public class AppContour extends Application {

    private static AppContour instance;

    public static AppContour getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLogger.loadConfig(this);
        PartnerHealthDataProviderProxy.startHandlerThread();
    }
}
