/*
 * Finds the point a given fraction of the way between two coordinates, so a map marker can glide
 * between fixes. Spherical turns both ends into unit vectors, weights them by spherical linear
 * interpolation and converts the sum back to latitude and longitude.
 */
package com.brisalin.paki.pakitaxidriver.trackingdriver

import com.google.android.gms.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

interface LatLngInterpolator {

    /**
     * Fraction 0 gives a and 1 gives b; in Spherical, 0 makes wa = 1 and wb = 0.
     */
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /**
     * Moves along the great circle from a to b, so the speed over ground stays even.
     */
    class Spherical : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat1 = Math.toRadians(a.latitude)
            val lng1 = Math.toRadians(a.longitude)
            val lat2 = Math.toRadians(b.latitude)
            val lng2 = Math.toRadians(b.longitude)
            // central angle between the two points (haversine)
            val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).let { it * it }
            // Example: two points on the equator 1 degree apart give h = sin²(0.5°) and an angle
            // of about 0.01745 radians.
            val angle = 2 * asin(sqrt(h))
            val sinAngle = sin(angle)
            // For nearly identical points sinAngle is tiny and the weights would blow up, so a
            // plain linear blend of the degrees is used instead.
            if (sinAngle < 1E-6) {
                return LatLng(a.latitude + fraction * (b.latitude - a.latitude), a.longitude + fraction * (b.longitude - a.longitude))
            }
            val wa = sin((1 - fraction) * angle) / sinAngle
            val wb = sin(fraction * angle) / sinAngle
            val x = wa * cos(lat1) * cos(lng1) + wb * cos(lat2) * cos(lng2)
            val y = wa * cos(lat1) * sin(lng1) + wb * cos(lat2) * sin(lng2)
            val z = wa * sin(lat1) + wb * sin(lat2)
            return LatLng(Math.toDegrees(atan2(z, sqrt(x * x + y * y))), Math.toDegrees(atan2(y, x)))
        }
    }
}
