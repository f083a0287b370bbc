package com.brisalin.paki.pakitaxidriver.util

import com.google.android.gms.maps.model.LatLng

object DirectionUtils {

    /**
     * The initial bearing from one point to the other, in degrees clockwise from north (0 to 360).
     */
    fun bearingBetweenLocations(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val y = Math.sin(dLon) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }
}
