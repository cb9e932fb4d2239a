/*
 * Looks up one address for a latitude and longitude on its own thread, then posts it to a handler
 * as a message of type 2 with a status and the request ID. LocationHelper.ResultHandler turns that
 * message into a JSON reply.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class GeocodeThread extends Thread {
    final Context context;
    final double latitude;
    final double longitude;
    final Handler handler;
    final String reqId;

    GeocodeThread(Context context, double latitude, double longitude, Handler handler, String requestId) {
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.handler = handler;
        this.reqId = requestId;
    }

    @Override
    public void run() {
        List list = null;
        // Stays 6 if the lookup throws, and becomes 1 once getFromLocation returns, even when it
        // finds nothing.
        int success = 6;

        try {
            Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
            // This is a blocking network call, so it runs off the caller's thread, and it asks for
            // at most one result.
            list = geocoder.getFromLocation(this.latitude, this.longitude, 1);
            success = 1;
        }
        catch (IOException | IllegalArgumentException e) {
            // Catch network or other I/O problems.
        }

        Bundle bundle = new Bundle();

        if (list == null || list.isEmpty()) {
            bundle.putParcelable("Address", null);
        }
        else {
            bundle.putParcelable("Address", (Address) list.get(0));
        }

        Message message = Message.obtain();
        message.setTarget(this.handler);
        message.what = 2;           // TYPE_ADDRESS
        bundle.putInt("status", success);
        bundle.putString("ReqID", this.reqId);
        message.setData(bundle);
        message.sendToTarget();
    }
}
