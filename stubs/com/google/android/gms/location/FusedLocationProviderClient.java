// Stand-in for Play services' FusedLocationProviderClient, on Android's LocationManager: a request
// listens to the enabled providers that suit its priority (network, and GPS only for high accuracy
// or when network is off). A fix the device already holds that is no older than the interval is
// handed on at once, as the fused provider does; later fixes follow as the providers report them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static List<String> providers(LocationManager manager, LocationRequest request) {
        List<String> usable = new ArrayList<>();
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (manager.getProviders(true).contains(provider)) {
                usable.add(provider);
            }
        }
        if (usable.size() > 1 && request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            usable.remove(LocationManager.GPS_PROVIDER);
        }
        return usable;
    }

    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        final List<String> providers = providers(manager, request);
        Handler handler = new Handler(looper);
        // With no usable provider nothing is registered, so unlike Play services, whose request
        // stays active until it is removed, updates do not start when location is later turned on.
        if (providers.isEmpty()) {
            handler.post(() -> callback.onLocationAvailability(new LocationAvailability(false)));
            return Tasks.forResult(null);
        }
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            // Unlike Play services, only loss is reported, once no usable provider is left; no
            // onLocationAvailability(true) follows when a provider comes back, as
            // onProviderEnabled is not overridden.
            @Override
            public void onProviderDisabled(String provider) {
                if (providers(manager, request).isEmpty()) {
                    callback.onLocationAvailability(new LocationAvailability(false));
                }
            }
        };
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        Location recent = null;
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (recent == null || last.getElapsedRealtimeNanos() > recent.getElapsedRealtimeNanos())) {
                recent = last;
            }
        }
        if (recent != null
                && SystemClock.elapsedRealtimeNanos() - recent.getElapsedRealtimeNanos() <= request.getInterval() * 1000000L) {
            final Location fix = recent;
            handler.post(() -> {
                synchronized (listeners) {
                    if (listeners.get(callback) != listener) {
                        return;
                    }
                }
                listener.onLocationChanged(fix);
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
