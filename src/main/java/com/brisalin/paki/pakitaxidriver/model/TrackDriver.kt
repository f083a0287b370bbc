/*
 * Draws a driving route on a Google map from the driver's stored location to the stored pickup
 * point, and keeps it current. Construction reads both coordinates from shared preferences and
 * sends a directions request on an IO thread. The reply is handled on the main thread, which
 * clears the map and rebuilds it with the route polyline, a driver marker and a pickup marker,
 * then fits the camera to both. The other branch of trackDriver keeps an existing marker in step:
 * it rotates the marker toward the pickup, animates it to the new fix and requests a new route
 * once the driver is too far from the stored route points. These steps share the route points, the
 * arrival time sum and the marker references as mutable fields.
 */
package com.brisalin.paki.pakitaxidriver.model

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.view.animation.LinearInterpolator
import android.widget.Toast

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.connection.ApiServices
import com.brisalin.paki.pakitaxidriver.network.MapRetrofitUtil
import com.brisalin.paki.pakitaxidriver.trackingdriver.LatLngInterpolator
import com.brisalin.paki.pakitaxidriver.trackingdriver.MarkerAnimation
import com.brisalin.paki.pakitaxidriver.util.DirectionUtils
import com.brisalin.paki.pakitaxidriver.util.MapUtil
import com.brisalin.paki.pakitaxidriver.util.RouteDecode
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.SquareCap

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections

/**
 * The init block already starts the first route request, so mMap must be ready to draw on when the
 * object is built; the marker passed in is replaced when the reply arrives.
 */
class TrackDriver(private val context: Context, private val activity: Activity, private var mCurrLocationMarker: Marker?, private var mMap: GoogleMap){
    private var driverCurrentLatLon : LatLng?=null
    private var userDropLatLon : LatLng?=null
    private var markerDestination: Marker?= null
    private var initialMarker: Marker?=null
    private var circle: Circle?=null
    /**
     * Points of the route last drawn; after the first reply this refers to the same list object as
     * totalPolyLine, so clearing one clears both.
     */
    private var polyLineListCurrentToDrop: MutableList<LatLng>?=ArrayList()
    /**
     * True until the first route request is sent; it decides between drawing a fresh route and
     * updating the existing marker.
     */
    private var firstTime: Boolean = true
    /**
     * Decoded points of every route in a reply, appended here and handed to the polyline.
     */
    private var totalPolyLine = ArrayList<LatLng>()
    private var polylineOptions: PolylineOptions? = null
    /**
     * Running sum of leg duration values from every reply; it is added to and never reset here.
     */
    private var arrivalTime: Double? = 0.0
    /**
     * Set while a rotation animation runs, so a second call to rotateMarker is ignored rather than
     * competing with the first.
     */
    private var isMarkerRotating: Boolean = false

    val prefs: SharedPreferenceUtil by lazy {
        SharedPreferenceUtil.getInstance(context)
    }

    val mapApiService: ApiServices by lazy {
        MapRetrofitUtil.apiService()
    }

    init {
        trackDriver()
    }

    private fun trackDriver() {
        // Both ends come from shared preferences: the driver position and, as the route's
        // destination, the stored pickup coordinates.
        driverCurrentLatLon = LatLng(prefs.currentLocationLat.toDouble(), prefs.currentLocationLon.toDouble())
        userDropLatLon = LatLng(prefs.userPickupLat.toDouble(), prefs.userPickupLon.toDouble())
        if (firstTime) {
            // Coordinates are sent as "lat,lng" text, for example 14.6,121.0.
            drawPathFromCurrentToDrop("${driverCurrentLatLon!!.latitude},${driverCurrentLatLon!!.longitude}","${userDropLatLon!!.latitude},${userDropLatLon!!.longitude}")
            firstTime = false
        } else {
            val results = FloatArray(2)
            // results[0] receives the distance in metres from the marker to the circle's center.
            if (mCurrLocationMarker != null && circle != null) {
                Location.distanceBetween(mCurrLocationMarker!!.position.latitude, mCurrLocationMarker!!.position.longitude, circle!!.center.latitude, circle!!.center.longitude, results)

                // The camera is re-centred only once the marker leaves the circle's radius, and a
                // transparent 100 m circle is then placed at the new spot, so small moves do not
                // pan the map; inside the radius a toast is shown instead.
                if (results[0] > circle!!.radius) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(mCurrLocationMarker!!.position))

                    if (circle != null) {
                        circle!!.remove()
                        circle = mMap.addCircle(CircleOptions().center(mCurrLocationMarker!!.position).radius(100.0).strokeWidth(0.2f).strokeColor(Color.TRANSPARENT).fillColor(Color.TRANSPARENT))
                    }
                } else {
                    Toast.makeText(context,"Driver is at pickup point",Toast.LENGTH_LONG).show()
                }

            }

            if (driverCurrentLatLon != null && userDropLatLon != null && mCurrLocationMarker != null) {
                // The bearing from driver to pickup is taken before the marker moves.
                val angle = DirectionUtils.bearingBetweenLocations(driverCurrentLatLon!!, userDropLatLon!!)
                val driverLocation = Location("gps")
                driverLocation.latitude = driverCurrentLatLon!!.latitude
                driverLocation.longitude = driverCurrentLatLon!!.longitude

                val userDropLocation = Location("gps")
                userDropLocation.latitude = userDropLatLon!!.latitude
                userDropLocation.longitude = userDropLatLon!!.longitude
                val distance = driverLocation.distanceTo(userDropLocation)
                // Rotation is skipped when driver and pickup are under 3 m apart; because it is
                // written as !(distance < 3), a NaN distance still rotates.
                if (!(distance < 3)) {
                    rotateMarker(mCurrLocationMarker!!, angle.toFloat())
                }
            }
            // Moves the marker to the new fix, creating it if none exists.
            updateMarkerPosition(driverCurrentLatLon!!)

            if (driverCurrentLatLon != null && userDropLatLon != null) {
                // A new route is requested only when the nearest stored route point is farther
                // than MapUtil.MIN_DISTANCE_FOR_DRAW_NEW_PATH; an empty point list makes the
                // helper return 0.
                if (getMinDistanceFromCurrentLatLngToLatLngList(driverCurrentLatLon!!, polyLineListCurrentToDrop!!) > MapUtil.MIN_DISTANCE_FOR_DRAW_NEW_PATH) {
                    drawPathFromCurrentToDrop("${driverCurrentLatLon!!.latitude},${driverCurrentLatLon!!.longitude}","${userDropLatLon!!.latitude},${userDropLatLon!!.longitude}")
                }
            }
        }
    }

    private fun drawPathFromCurrentToDrop(origins: String, dest: String) {
        // subscribeOn runs the network call on an IO thread, and observeOn brings both callbacks
        // back to the main thread, where the map and Toast calls in onResponse and onFailure must
        // run.
        mapApiService.getMapDirectionJson(origins, dest, "false", "driving", "YOUR_MAPS_API_KEY")
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ results ->
                onResponse(results)
            }, { error ->
                onFailure(error)})
    }

    private fun onResponse(response: DirectionResults) {
        val builder = LatLngBounds.Builder()
        val markerList = arrayListOf<Marker>()

        // The old driver marker is removed before mMap.clear() wipes every marker, polyline and
        // circle, so the map holds only what this reply draws.
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker!!.remove()
        }

        if (polyLineListCurrentToDrop != null) {
            polyLineListCurrentToDrop!!.clear()
        }
        mMap.clear()
        // Every route's overview polyline is decoded and appended, and every leg's duration value
        // is added to arrivalTime; for example, legs of 300 and 420 add 720.
        for (index in response.routes!!.indices) {
            val polyLineList = RouteDecode.decodePoly(response.routes[index].overview_polyline!!.points)
            totalPolyLine.addAll(polyLineList)
            for (i in 0 until response.routes[index].legs!!.size) {
                arrivalTime = arrivalTime!!.plus(response.routes[index].legs!![i].duration!!.value!!)
            }
        }
        // From here the two fields share one list, which is why the clear above also empties
        // totalPolyLine on the next reply.
        polyLineListCurrentToDrop = totalPolyLine
        // With no routes the status text is shown as a toast, but the markers below are still
        // drawn.
        if (response.routes.isEmpty())
            Toast.makeText(context, response.status, Toast.LENGTH_LONG).show()

        polylineOptions = PolylineOptions()
        polylineOptions!!.color(ContextCompat.getColor(context, R.color.sky_blue))
        polylineOptions!!.width(8f)
        polylineOptions!!.startCap(SquareCap())
        polylineOptions!!.endCap(SquareCap())
        polylineOptions!!.jointType(JointType.ROUND)
        polylineOptions!!.addAll(totalPolyLine)

        // A new driver marker replaces the one passed in, so later position updates move this
        // marker.
        mCurrLocationMarker =
            mMap.addMarker(
                MarkerOptions().position(driverCurrentLatLon!!)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.arvlscrn_destlocatin))
                    .anchor(.5f, .5f).title(activity.getString(R.string.current_location))
            )
        markerList.add(mCurrLocationMarker!!)

        markerDestination =
            mMap.addMarker(
                MarkerOptions().position(userDropLatLon!!)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickuploction_icon))
                    .anchor(0.5f, 0.5f).title(activity.getString(R.string.pickup_location))
            )
        // The pickup marker's info window opens straight away with a fixed "0 Km" snippet.
        markerDestination!!.snippet = "0 Km"
        markerDestination!!.showInfoWindow()
        markerList.add(markerDestination!!)

        mMap.addPolyline(this.polylineOptions)
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 2000, null)

        for (marker in markerList) {
            builder.include(marker.position)
        }

        // The bounds box is built from both marker positions, and the camera keeps 100 px of
        // padding on every side.
        val bounds = builder.build()
        val padding = 100
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        mMap.animateCamera(cu)

    }

    private fun onFailure(error: Throwable) {
        // ConnectException and SocketTimeoutException get their own messages; every other error,
        // including an unknown host and InternalError, shows the server error text.
        when (error) {
            is ConnectException -> {
                Toast.makeText(context, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show()
            }
            is SocketTimeoutException -> {
                Toast.makeText(context, activity.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show()
            }
            is UnknownHostException -> {
                Toast.makeText(context, activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            }
            is InternalError -> {
                Toast.makeText(context, activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(context, activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the index of the smallest value; a null list gives 0, while an empty list makes
     * Collections.min throw NoSuchElementException.
     */
    private fun minIndex(list: ArrayList<Float>?): Int {
        return list?.indexOf(Collections.min(list)) ?: 0
    }

    /**
     * Measures the straight-line metres from currentLatLng to each point and returns the smallest,
     * so [120, 35, 80] gives 35; any exception, such as the one from an empty list, makes it
     * return 0.
     */
    private fun getMinDistanceFromCurrentLatLngToLatLngList(currentLatLng: LatLng, latLngList: MutableList<LatLng>): Float {
        try {
            val distanceList = ArrayList<Float>()
            for (destinationLatLng in latLngList) {
                val destinationLocation: Location = convertLatLngToLocation(destinationLatLng)
                val distanceFromCurrentLatLngToDestinationLatLng: Float = convertLatLngToLocation(currentLatLng).distanceTo(destinationLocation)
                distanceList.add(distanceFromCurrentLatLngToDestinationLatLng)
            }
            return distanceList[minIndex(distanceList)]
        } catch (e: Exception) {
        }
        return 0f
    }

    /**
     * Only latitude and longitude are set, which is all distanceTo uses.
     */
    private fun convertLatLngToLocation(latLng: LatLng): Location {
        val location = Location("gps")
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        return location
    }

    /**
     * Animates the marker's rotation from its current value to toRotation over 1000 ms, stepping
     * about every 16 ms on a Handler bound to the calling thread's looper.
     */
    private fun rotateMarker(marker: Marker, toRotation: Float) {
        if (!isMarkerRotating) {
            val handler = Handler()
            val start = SystemClock.uptimeMillis()
            val startRotation = marker.rotation
            val duration: Long = 1000
            val interpolator = LinearInterpolator()
            handler.post(object : Runnable {
                override fun run() {
                    isMarkerRotating = true

                    val elapsed = SystemClock.uptimeMillis() - start
                    val t = interpolator.getInterpolation(elapsed.toFloat() / duration)

                    // A linear blend of the two angles: with a start of 10 and a target of 90, t =
                    // 0.5 gives 50.
                    val rot = t * toRotation + (1 - t) * startRotation

                    // Only values below -180 are changed, by halving, so -200 becomes -100; every
                    // other value is applied as it is.
                    marker.rotation = if (-rot > 180) rot / 2 else rot
                    // Repost every 16 ms until the whole animation has passed
                    if (t < 1.0) {
                        handler.postDelayed(this, 16)
                    } else {
                        // The flag is cleared on the frame where t reaches 1, which lets the next
                        // call start a new animation.
                        isMarkerRotating = false
                    }
                }
            })
        }
    }

    /**
     * With no marker, initialMarker is removed and a new marker is added at newLatLng; otherwise
     * MarkerAnimation slides the existing marker there using a spherical interpolator.
     */
    private fun updateMarkerPosition(newLatLng: LatLng) {
        if (mCurrLocationMarker == null) {
            if (initialMarker != null) {
                initialMarker!!.remove()
            }
            val newLocationOptions = MarkerOptions()
                .position(newLatLng)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickuploction_icon))
            mCurrLocationMarker = mMap.addMarker(newLocationOptions)
        } else {
            MarkerAnimation.animateMarkerToICS(mCurrLocationMarker!!, newLatLng, LatLngInterpolator.Spherical())
            driverCurrentLatLon?.let { userDropLatLon }
        }
    }
}
