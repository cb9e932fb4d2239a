// Stand-in for Play services' LocationCallback: receives the locations and availability changes of a
// request; both do nothing unless overridden.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationAvailability(LocationAvailability availability) {
    }

    public void onLocationResult(LocationResult result) {
    }
}
