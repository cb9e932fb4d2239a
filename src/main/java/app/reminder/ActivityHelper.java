/*
 * Counts resumed activities in a static counter fed by the lifecycle callbacks and derives the
 * foreground flag from that count. The static no-argument methods never change the count; they
 * only recompute the flag, so it always matches the count.
 */
package app.reminder;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether one of the app's screens is in front. The application registers it for every
 * activity's resume and pause; the screens' own calls (under several names) re-read that state.
 */
public final class ActivityHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Resumes minus pauses across every registered instance. Registering more than one instance
     * makes each activity count more than once.
     */
    private static int resumedCount;
    private static boolean foreground;

    private ActivityHelper() {
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityHelper());
    }

    public static void update() {
        foreground = resumedCount > 0;
    }

    public static void onActivityResumed() {
        update();
    }

    public static void onActivityPaused() {
        update();
    }

    public static void refresh() {
        update();
    }

    public static void updateState() {
        update();
    }

    public static boolean isAppInForeground() {
        return foreground;
    }

    public static boolean isInBackground() {
        return !foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Switching screens pauses the old one before the new one resumes, so the count goes 1, 0,
        // 1 and the flag is briefly false in between.
        resumedCount++;
        update();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
        update();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
