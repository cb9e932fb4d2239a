/*
 * Provides one process-wide connector that forwards user properties and events to an
 * AnalyticsEventSink once a set of static checks on origin, name and parameters pass. getInstance
 * builds the sink lazily with double-checked locking on the class. It passes a one-entry Bundle
 * that carries the default data-collection flag, but only for the default app. For the default app
 * it also subscribes to DataCollectionStatus events, which push the enabled flag into the current
 * instance's sink under the same class lock. setUserProperty and logEvent silently drop a call
 * when any check fails instead of throwing.
 */
package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;

import measurement.AnalyticsEventSink;
import appcore.AppContext;
import appcore.DataCollectionStatus;
import checks.ResultChecker;
import events.EventPublisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector
{
    /**
     * Declared volatile so the unlocked first null check in getInstance sees an instance fully
     * published by another thread.
     */
    private static volatile AnalyticsConnector instance;
    final AnalyticsEventSink delegate;
    final Map listeners;

    AnalyticsConnectorImpl(AnalyticsEventSink delegate1)
    {
        ResultChecker.checkNotNull(delegate1);
        delegate = delegate1;
        listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(AppContext AppContext1, Context context, EventPublisher EventPublisher)
    {
        ResultChecker.checkNotNull(AppContext1);
        ResultChecker.checkNotNull(context);
        ResultChecker.checkNotNull(EventPublisher);
        ResultChecker.checkNotNull(context.getApplicationContext());
        if(instance == null) {
            synchronized(AnalyticsConnectorImpl.class) {

                // This second check runs inside the lock, so a thread that waited here finds the
                // instance already built and skips creating another.
                if(instance == null) {
                Bundle build = new Bundle(1);
                if (AppContext1.isDefaultApp()) {
                    // The handler runs inline on the publishing thread (Runnable::run) and takes
                    // the same class lock, so a call from another thread waits until the instance
                    // is assigned. checkNotNull makes an absent instance fail loudly.
                    EventPublisher.subscribe(DataCollectionStatus.class, Runnable::run, event -> {
                        boolean enabled = ((DataCollectionStatus)event.getPayload()).enabled;
                        synchronized (AnalyticsConnectorImpl.class) {
                            ((AnalyticsConnectorImpl)ResultChecker.checkNotNull(instance)).delegate.setDataCollectionEnabled(enabled);

                            return;
                        }
                    });
                    build.putBoolean("dataCollectionDefaultEnabled", AppContext1.isDataCollectionDefaultEnabled());
                }
                    // The sink is created only here. The Bundle holds the data-collection flag
                    // only when the default-app branch above ran; otherwise it is empty.
                    instance = new AnalyticsConnectorImpl(t2_2.r(context, null, null, null, build).o());
                }
            }
        }

        return instance;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value)
    {
        if(!com.google.firebase.analytics.connector.internal.b_2.d(origin) || !com.google.firebase.analytics.connector.internal.b_2.e(origin, name))
        {
            return;
        } else
        {
            delegate.setUserProperty(origin, name, value);
            return;
        }
    }

    @Override
    public void logEvent(String origin, String name, Bundle value)
    {
        Bundle bundle;
        String s;
        // A null parameter Bundle becomes an empty one, so the checks and the sink always receive
        // a Bundle.
        if(value == null)
            value = new Bundle();
        bundle = value;
        s = name;
        if(!com.google.firebase.analytics.connector.internal.b_2.d(origin) || !com.google.firebase.analytics.connector.internal.b_2.c(s, bundle) || !com.google.firebase.analytics.connector.internal.b_2.b(origin, s, bundle))
        {
            return;
        } else
        {
            // b_2.a runs only after all three checks pass and before the sink receives the same
            // bundle.
            com.google.firebase.analytics.connector.internal.b_2.a(origin, s, bundle);
            delegate.logEvent(origin, s, bundle);
            return;
        }
    }
}
