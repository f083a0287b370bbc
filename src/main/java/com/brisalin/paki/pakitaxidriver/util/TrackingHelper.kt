/*
 * Gathers what location tracking needs: a high-accuracy location request built from the app's
 * interval constants, and yes/no checks read from the location system service and the permission
 * state. No fields are kept, so each call works only on the context it is given and calls need no
 * set order.
 */
package com.brisalin.paki.pakitaxidriver.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.content.ContextCompat
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.google.android.gms.location.LocationRequest

class TrackingHelper {

    fun getLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest.create()
        locationRequest.setInterval(AppConstant.INTERVAL)
        locationRequest.setFastestInterval(AppConstant.FASTEST_INTERVAL)
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        return locationRequest
    }

    /**
     * The fused location client here is served by the device's LocationManager, so it is always
     * there.
     */
    fun isPlayServicesAvailable(context: Context): Boolean = true

    fun isLocationProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider being on is enough, so a device with GPS off but network location on
        // still counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun isHaveLocationPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
