/*
 * Delivers fused location fixes to bound screens. A client binds, reaches this instance through
 * LocalBinder.getService, sets a LocationServiceCallback and calls requestLocationUpdates. From
 * then on, each fix reaches the callback on the looper of the thread that made the request. The
 * ride flag is first read from the bind intent and can later be changed through setRideState; it
 * decides whether fixes also go out as local broadcasts. The requesting flag keeps a second caller
 * from registering a second request on the same callback.
 */
package com.brisalin.paki.pakitaxidriver.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.util.TrackingHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * Bound by HomeActivity and OnRideFragment. Each fix goes to the callback that was set and, while
 * a ride is on (RIDE_STATE), out as a local broadcast of ACTION_BROADCAST carrying the Location
 * under EXTRA_LOCATION. Updates stop when the last client unbinds.
 */
class LocationUpdateService : Service() {

    companion object {
        const val ACTION_BROADCAST = "com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast"
        const val EXTRA_LOCATION = "com.google.android.gms.location.sample.locationupdatesforegroundservice.location"
    }

    /**
     * Coordinates are typed as nullable Doubles, but the only call in this service passes the two
     * non-null values of a fix.
     */
    interface LocationServiceCallback {
        fun onLocationChanged(latitude: Double?, longitude: Double?)
    }

    /**
     * Returned from onBind, so a client in the same process can call this instance's methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdateService = this@LocationUpdateService
    }

    private val binder = LocalBinder()
    /**
     * Only one callback is held at a time; a later setLocationServiceCallback replaces the earlier
     * client's.
     */
    private var locationServiceCallback: LocationServiceCallback? = null
    private var rideState = false
    /**
     * Set after the first request and never cleared, so requestLocationUpdates registers at most
     * once for each instance of the service.
     */
    private var requesting = false
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A result without a last location is dropped; neither the callback nor the broadcast
            // sees it.
            val location = locationResult?.lastLocation ?: return
            locationServiceCallback?.onLocationChanged(location.latitude, location.longitude)
            if (rideState) {
                LocalBroadcastManager.getInstance(this@LocationUpdateService)
                        .sendBroadcast(Intent(ACTION_BROADCAST).putExtra(EXTRA_LOCATION, location))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Created here rather than at declaration because a service has no usable context before
        // onCreate.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onBind(intent: Intent): IBinder {
        // An intent without RIDE_STATE reads as false, which turns broadcasting off.
        rideState = intent.getBooleanExtra(AppConstant.RIDE_STATE, false)
        return binder
    }

    override fun onDestroy() {
        // Unregisters the same callback object that was given to requestLocationUpdates, so no fix
        // arrives after the service is gone.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    /**
     * Starts the updates once; does nothing while the location permission is missing.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates() {
        if (requesting || !TrackingHelper().isHaveLocationPermission(this)) return
        // Looper.myLooper() is the calling thread's looper, so a request made from the main thread
        // gets its callbacks on the main thread.
        fusedLocationClient.requestLocationUpdates(TrackingHelper().getLocationRequest(), locationCallback, Looper.myLooper())
        requesting = true
    }

    fun setLocationServiceCallback(callback: LocationServiceCallback) {
        locationServiceCallback = callback
    }

    fun setRideState(state: Boolean) {
        rideState = state
    }
}
