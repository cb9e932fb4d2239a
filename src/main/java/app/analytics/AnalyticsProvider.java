/*
 * Defines the calls an analytics backend must support: startup with an application and a server
 * string, then enabling, screen tracking, events carrying one property pair or one value, and user
 * properties. AnalyticsProxy sends everything through one implementation.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;

public interface AnalyticsProvider {
    void initialize(Application application, String server);
    void trackScreen(Context context, String value);
    void enableAnalytics(Context appContext, boolean enable);
    void sendEventWithProperties(Context appContext, String eventKeyId, String dimensionId, String dimensionValue);
    void sendEventWithValue(Context appContext, String eventId, String value);
    void addUserProperty(Context appContext, String dimensionId, String value);
    void addUserLocale(Context appContext, String value);
    void addUserCountry(Context appContext, String value);
}
