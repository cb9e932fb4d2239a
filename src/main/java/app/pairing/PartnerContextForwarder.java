/*
 * Passes each partner event, by name, type and result, together with the context given at
 * construction, on to AnalyticsProxy.sendEventWithProperties.
 */
package app.pairing;

import android.content.Context;

import app.analytics.AnalyticsProxy;

import app.partner.PartnerNotifier;

public class PartnerContextForwarder implements PartnerNotifier {
    private Context context;

    public PartnerContextForwarder(Context context)
    {
        this.context = context;
    }

    @Override
    public void forwardToHealthSync(String nameOFEvent, String typeOfEvent, String resultOfTheEvent) {
        AnalyticsProxy.sendEventWithProperties(context, nameOFEvent, typeOfEvent, resultOfTheEvent);
    }
}
