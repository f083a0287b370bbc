// Stand-in for Google Maps' Cap (a line end shape): Google Play services, which draws maps, is not
// on this host.
package com.google.android.gms.maps.model;

public class Cap {
}
