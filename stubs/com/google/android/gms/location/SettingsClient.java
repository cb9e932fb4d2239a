// Stand-in for Play services' SettingsClient: a check passes when location is on and each request has
// a provider to use (network or GPS enabled). Otherwise it fails with a ResolvableApiException whose
// resolution opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Every failure here is resolvable, unlike Play services, which can also fail with
        // SETTINGS_CHANGE_UNAVAILABLE when the settings cannot be fixed.
        boolean usable = manager.isLocationEnabled();
        for (LocationRequest each : request.requests) {
            usable &= !FusedLocationProviderClient.providers(manager, each).isEmpty();
        }
        if (usable) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location settings", settings)));
    }
}
