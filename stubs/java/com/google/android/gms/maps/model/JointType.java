// Stand-in for Google Maps' JointType: Google Play services, which draws maps, is not on this host.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;

    private JointType() {
    }
}
