// Stand-in for Google Play services' LocationCallback: the fused location service is not on this host.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
