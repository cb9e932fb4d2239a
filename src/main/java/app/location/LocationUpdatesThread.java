/*
 * Registers for fused location updates with the given interval, fastest interval and priority, and
 * turns the callbacks into messages to a handler. A message of type 1 carries a location, and type
 * 3 reports that location is unavailable. run only registers the request, and the callbacks run on
 * the handler's looper. Both paths that send a message unregister the updates first, so a request
 * normally ends after its first report.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public final class LocationUpdatesThread extends Thread {
    final Context context;
    final long interval;
    final long fastestInterval;
    final int priority;
    final Handler handler;
    final String reqId;

    public final class UpdateCallback extends LocationCallback {
        final Handler handler;
        final String reqId;
        /**
         * Kept so the callback can unregister itself after reporting.
         */
        final FusedLocationProviderClient client;

        UpdateCallback(Handler handler, String requestId, FusedLocationProviderClient client) {
            this.handler = handler;
            this.reqId = requestId;
            this.client = client;
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);

            // Only the unavailable case is reported; when location is available nothing is sent
            // and the updates keep running.
            if (!locationAvailability.isLocationAvailable()) {
                Message message = Message.obtain();
                message.setTarget(this.handler);
                message.what = 3;  // TYPE_STATUS
                Bundle bundle = new Bundle();
                bundle.putString("ReqID", this.reqId);
                message.setData(bundle);

                this.client.removeLocationUpdates(this);
                message.sendToTarget();
            }
        }

        @Override
        public void onLocationResult(LocationResult result) {
            Location location;
            if (result != null) {
                // Sends one message per location in the batch, so a batch of two gives two
                // messages, and each later iteration repeats the same unregister call.
                for (Location value : result.getLocations()) {
                    location = value;
                    Message message = Message.obtain();
                    message.setTarget(this.handler);
                    // A null entry leaves what at 0 with no data, and ResultHandler has no branch
                    // for 0, so that message is dropped.
                    if (location != null) {
                        message.what = 1;  // TYPE_LOCATION
                        Bundle bundle = new Bundle();
                        bundle.putString("ReqID", this.reqId);
                        bundle.putParcelable("location", location);
                        message.setData(bundle);
                    }
                    this.client.removeLocationUpdates(this);
                    message.sendToTarget();
                }
            }
        }
    }

    LocationUpdatesThread(Context context, long interval, long fastestInterval, int priority, Handler handler, String requestId) {
        this.context = context;
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.priority = priority;
        this.handler = handler;
        this.reqId = requestId;
    }

    @Override
    public void run() {
        Context context = this.context;
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest request = new LocationRequest();
        request.setInterval(this.interval);
        request.setFastestInterval(this.fastestInterval);
        request.setPriority(this.priority);
        // Passing the handler's looper makes the callbacks run on that thread, so run returns
        // right after registering and the thread ends.
        client.requestLocationUpdates(request, this.new UpdateCallback(handler, this.reqId, client), this.handler.getLooper());
    }
}
