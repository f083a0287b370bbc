// Stand-in for Google Maps' BitmapDescriptor (a marker image): Google Play services, which draws
// maps, is not on this host, and nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
