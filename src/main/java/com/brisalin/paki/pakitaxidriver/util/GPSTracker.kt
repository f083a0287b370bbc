/*
 * Follows the device location through the platform LocationManager and writes each fix into prefs
 * as text. The constructor registers this listener with each of the network and GPS providers that
 * is switched on. Each registration uses AppConstant.INTERVAL with no minimum distance, and that
 * provider's last known fix is stored at once. When both providers are on, the GPS last-known fix
 * is read second, so it is the one left stored.
 */
package com.brisalin.paki.pakitaxidriver.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.support.v4.content.ContextCompat
import com.brisalin.paki.pakitaxidriver.constant.AppConstant

/**
 * Starts listening on construction, when the location permission is granted, and keeps the latest
 * fix in prefs currentLocationLat/Lon. stopUsingGPS stops only this instance's updates.
 */
@SuppressLint("MissingPermission")
class GPSTracker(private val context: Context, activity: Activity) : LocationListener {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        // Without fine location permission nothing is registered, and the stored coordinates stay
        // as they were.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, AppConstant.INTERVAL, 0f, this)
                    locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
                }
            }
        }
    }

    fun stopUsingGPS() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        val prefs = SharedPreferenceUtil.getInstance(context)
        prefs.currentLocationLat = location.latitude.toString()
        prefs.currentLocationLon = location.longitude.toString()
    }
}
