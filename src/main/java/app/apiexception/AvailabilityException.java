/*
 * Describes which queried APIs could not be used. getMessage is rebuilt on every call: it turns
 * each map entry into "name: result", joins the entries with "; ", and puts a prefix in front that
 * depends on whether any result passed the k() check.
 */
package app.apiexception;

import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;

import java.util.ArrayList;
import java.util.Iterator;

public class AvailabilityException extends Exception {
    private final o.a_2<n2.b_2<?>, l2.b_2> connectionResults;

    public AvailabilityException(@RecentlyNonNull o.a_2<n2.b_2<?>, l2.b_2> connectionResults) {
        this.connectionResults = connectionResults;
    }

    @Override
    public String getMessage() {
        ArrayList<String> descriptions = new ArrayList<>();
        // Stays true only if no result's k() returns true. An empty map also keeps it true, so the
        // message is then just the "None of..." prefix.
        boolean noneAvailable = true;
        Iterator<n2.b_2<?>> keys = this.connectionResults.keySet().iterator();

        while(keys.hasNext()) {
            n2.b_2<?> apiKey = keys.next();
            l2.b_2 result = (l2.b_2)o2.o_2.i(this.connectionResults.get(apiKey));
            if (result.k()) {
                noneAvailable = false;
            }

            String apiName = apiKey.a();
            String resultText = String.valueOf(result);
            StringBuilder builder = new StringBuilder(String.valueOf(apiName).length() + 2 + resultText.length());
            builder.append(apiName);
            builder.append(": ");
            builder.append(resultText);
            descriptions.add(builder.toString());
        }

        StringBuilder messageBuilder = new StringBuilder();
        String prefix;
        if (noneAvailable) {
            prefix = "None of the queried APIs are available. ";
        } else {
            prefix = "Some of the queried APIs are unavailable. ";
        }

        messageBuilder.append(prefix);
        // Entries follow the map's key order. For example, two entries where at least one passed
        // give "Some of the queried APIs are unavailable. A: r1; B: r2".
        messageBuilder.append(TextUtils.join("; ", descriptions));
        return messageBuilder.toString();

    }
}
