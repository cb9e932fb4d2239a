/*
 * Implements AnalyticsProvider on the App Center SDK. initialize starts the Analytics and Crashes
 * modules, and every other call becomes Analytics.trackEvent, either with no properties or with a
 * map that buildProperties makes from one key/value pair. Locale and country are sent as a
 * "UserProperties" event keyed "Locale" or "Country". The Context arguments are not read, and
 * enabling or disabling applies to the SDK modules as a whole.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashMap;

public class AppCenterAnalytics implements AnalyticsProvider {
    private boolean analyticsEnabled = false;

    private void sendToAnalytics(String key, HashMap<String, String> properties) {
        Analytics.trackEvent(key, properties);
    }

    // Pairs up the arguments as key/value; pairs with a blank key or value are skipped
    private HashMap<String, String> buildProperties(String... propertyString) {
        // A null, single-element or odd-length array returns null. For example, ("a", "1", "b")
        // gives null, and sendToAnalytics passes that null straight to Analytics.trackEvent.
        if (propertyString == null || (propertyString.length < 2) || (propertyString.length % 2 != 0)) {
            return null;
        }
        HashMap<String, String> props = null;
        props = new HashMap<>();
        for (int i = 0; i < propertyString.length; i++) {
            String key = propertyString[i];
            // This pre-increment and the loop's i++ together advance two slots per pass, so i
            // always lands on a key; the even-length check above keeps ++i in bounds.
            String val = propertyString[++i];
            // Example: ("Locale", "  ") trims to an empty value and is skipped, so the result is
            // an empty map rather than null.
            if ((key != null && !key.trim().equals("")) && (val != null && !val.trim().equals("")))
                props.put(key, val);
        }
        return props;
    }

    @Override
    public void addUserProperty(Context api, String dimensionId, String value) {
        sendToAnalytics("UserProperties", buildProperties(dimensionId, value));
    }

    @Override
    public void trackScreen(Context appContext, String value) {
        Analytics.trackEvent(value);
    }

    @Override
    public void addUserLocale(Context appContext, String value) {
        addUserProperty(appContext, "Locale", value);
    }

    @Override
    public void addUserCountry(Context appContext, String value) {
        addUserProperty(appContext, "Country", value);
    }

    @Override
    public void sendEventWithProperties(Context appContext, String eventKeyId, String dimensionId, String dimensionValue) {
        sendToAnalytics(eventKeyId, buildProperties(dimensionId, dimensionValue));
    }

    @Override
    public void sendEventWithValue(Context appContext, String eventId, String value) {
        sendToAnalytics(eventId, buildProperties(eventId, value));
    }

    @Override
    public void enableAnalytics(Context appContext, boolean enable) {
        Analytics.setEnabled(enable);
        Crashes.setEnabled(enable);
    }

    @Override
    public void initialize(Application app, String server) {
        String serverType = new String("EU_SERVER");
        if (serverType.equals("RELEASE_SERVER")
                || serverType.equals("INTERNAL_SERVER")) {
            AppCenter.setLogLevel(android.util.Log.VERBOSE);
        }
        // server goes in the argument where AppCenter.start takes its app secret; both modules
        // must be started here for the tracking and enable calls to act on them.
        AppCenter.start(app, server,
                Analytics.class, Crashes.class);
        AppCenter.getInstallId();
    }
}
