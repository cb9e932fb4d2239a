/*
 * Exposes analytics calls to JavaScript in a WebView. Each @JavascriptInterface method passes its
 * string arguments, along with the application context captured in the constructor, to the
 * matching static method of AnalyticsProxy. The constructor runs initADCAnalytics, so appContext
 * is set before any forwarding call. The three sendScreenEvent overloads differ by argument count,
 * and each one reaches a different provider call: screen tracking, an event with a value, or an
 * event with one property pair.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.webkit.JavascriptInterface;

public class AnalyticsBridge {
    private Application application;
    /**
     * Taken from Application.getApplicationContext(), so every forwarded call carries the
     * application-wide context rather than an activity.
     */
    private Context appContext;

    public AnalyticsBridge(Application application) {
        initADCAnalytics(application);
    }

    @JavascriptInterface
    public void addUserCountry(String value) {
        AnalyticsProxy.addUserCountry(appContext, value);
    }

    @JavascriptInterface
    public void addUserLocale(String value) {
        AnalyticsProxy.addUserLocale(appContext, value);
    }

    @JavascriptInterface
    public void addUserProperties(String dimensionId, String value) {
        AnalyticsProxy.addUserProperties(appContext, dimensionId, value);
    }

    @JavascriptInterface
    public void enableAnalytics(boolean enable) {
        AnalyticsProxy.enableAnalytics(appContext, enable);
    }

    @JavascriptInterface
    public void initADCAnalytics(Application application) {
        this.application = application;
        appContext = application.getApplicationContext();
    }

    @JavascriptInterface
    public void sendScreenEvent(String eventName, String dimensionId, String dimensionValue) {
        AnalyticsProxy.sendScreenEvent(appContext, eventName, dimensionId, dimensionValue);
    }

    @JavascriptInterface
    public void sendScreenEvent(String eventKeyId, String gaValue) {
        AnalyticsProxy.sendScreenEvent(appContext, eventKeyId, gaValue);
    }


    @JavascriptInterface
    public void sendScreenEvent(String value) {
        AnalyticsProxy.sendScreenEvent(appContext, value);
    }
}
