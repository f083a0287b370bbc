// Stand-in for Google Maps' SquareCap: Google Play services, which draws maps, is not on this host.
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
