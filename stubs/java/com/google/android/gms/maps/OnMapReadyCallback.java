// Stand-in for Google Maps' OnMapReadyCallback: Google Play services, which draws maps, is not on this host.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
