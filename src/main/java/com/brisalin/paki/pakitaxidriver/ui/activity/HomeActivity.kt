/*
 * Runs the driver's home screen: a map with a marker at the current position, a drawer menu, an
 * online/offline switch, and the switch into booking or ride fragments according to the server's
 * ongoing-ride status. Location arrives three ways at once: a bound LocationUpdateService, a
 * fused-location callback, and LocationManager network or GPS updates. Only the LocationManager
 * fixes are stored in latitude and longitude, written to the Firebase "Drivers" node and used for
 * the marker. A socket opened in onCreate, a registered broadcast and each onResume all trigger
 * the ongoing-ride query. Its reply stores the booking status, acts once on any notification
 * intent and swaps fragments. Booking data, tokens and flags live in SharedPreferenceUtil and are
 * shared with the dialogs and listeners this activity hands itself to.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.listener.TrackingCallbacks
import com.brisalin.paki.pakitaxidriver.response.AcceptAdvanceRideResponse
import com.brisalin.paki.pakitaxidriver.response.HitSOSResponse
import com.brisalin.paki.pakitaxidriver.response.HomeScreenDataResponse
import com.brisalin.paki.pakitaxidriver.response.LogOutApiResponse
import com.brisalin.paki.pakitaxidriver.response.OnGoingRideApiResponse
import com.brisalin.paki.pakitaxidriver.response.RejectAdvanceRideResponse
import com.brisalin.paki.pakitaxidriver.response.ServiceAvailabilityResponse
import com.brisalin.paki.pakitaxidriver.service.LocationUpdateService
import com.brisalin.paki.pakitaxidriver.ui.fragment.BookingDetailFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.OnDestinationFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.OnRideFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.SettingFragment
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.GPSTracker
import com.brisalin.paki.pakitaxidriver.util.GpsUtils
import com.brisalin.paki.pakitaxidriver.util.LogUtils
import com.brisalin.paki.pakitaxidriver.util.MapUtil
import com.brisalin.paki.pakitaxidriver.util.PermissionUtil
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.brisalin.paki.pakitaxidriver.util.TrackingHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.socket.client.IO
import io.socket.client.Socket

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.cancel_booking_dialog_layout.view.*

import org.json.JSONException
import org.json.JSONObject

import unnamed.showShortToast

/**
 * We will get location update at each 5 sec
 */

class HomeActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener {

    var trackDriverCallback: TrackingCallbacks? = null
    /**
     * Created on first use rather than at construction, so getInstance(this) runs once the
     * activity is live. Every booking field, token and flag in this class is read and written
     * through it.
     */
    val prefs by lazy { SharedPreferenceUtil.getInstance(this) }
    /**
     * These three lateinit fields are set in initLocation and createLocationCallback during
     * onCreate. onDestroy reads locationProviderClient and locationCallback, so that setup must
     * have run by then.
     */
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationProviderClient: FusedLocationProviderClient
    /**
     * The single position marker kept by markerOperations. It is removed before each redraw, so at
     * most one marker from this field is on the map.
     */
    private var mCurrLocationMarker: Marker? = null
    /**
     * mServiceConnection sets both fields when the service connects and clears them when it
     * disconnects. mBound decides whether onDestroy unbinds.
     */
    private var mService: LocationUpdateService? = null
    private var mBound = false
    /**
     * Holds the latest booking-request dialog so onBackPressed can dismiss it while the shown flag
     * in prefs is set.
     */
    private var bookingAlertDialog: AlertDialog? = null
    private var gpsAlertDialog: AlertDialog? = null
    /**
     * Points at the "Drivers" node once fireBaseReference has run in init. updateLocation
     * dereferences it with !!, so it must be set before the first listener fix is handled.
     */
    private var ref: DatabaseReference? = null
    private var onGoingResponse: OnGoingRideApiResponse? = null
    /**
     * Assigned in getLocation, which init reaches through initIntent. onStart, the fused callback
     * and mLocationListener all dereference it with !!, which depends on that order.
     */
    private var locationManager: LocationManager? = null
    /**
     * Assigned in initSocket. socketListeners and onDestroy use it, so initSocket must run first.
     */
    lateinit var socket: Socket
    /**
     * markerOperations copies latitude and longitude into these two fields before placing the
     * marker.
     */
    private var currLat: Double? = null
    private var currLong: Double? = null
    private var isDialogActivated: Boolean = false
    /**
     * Filled by mLocationListener from each fix taken while GPS is on, and sent as the address in
     * hitSOSApi.
     */
    private var currentAddress: String = ""

    companion object {
        var firebaseNotifStatus = false
        /**
         * Shared by every instance through the companion object. The city, out-city and rental
         * tabs set it to 1, 2 and 3. Its starting value of 2 matches the out-city tab.
         */
        var rideType = 2
    }

    /**
     * Reports whether getLocation has found at least one enabled provider. The field is set only
     * to true in this class, so it never goes back to false once set.
     */
    fun canGetLocation(): Boolean {
        return canGetLocation
    }


    /**
     * init runs before initControl, so locationManager and intentFromNotification exist when later
     * steps use them. getMapAsync is requested here and again inside initControl, and onMapReady
     * only stores the map each time. initSocket must come before socketListeners because socket is
     * lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        init(savedInstanceState)
        initControl()
        startMapSync()
        initSocket()
        socketListeners()
    }


    /**
     * Initialize Socket
     */
    private fun initSocket() {
        val opt = IO.Options()
        // The driver id and isUser=0 go to the server as connection query parameters, so prefs
        // must already hold the driver id when onCreate runs.
        opt.query = "driverId=" + prefs.getDriverId() + "&&isUser=0"
        socket = IO.socket("https://api.taxi-service.example/", opt)
        // connect returns without waiting for the connection. socketListeners attaches the booking
        // listener after this returns.
        socket.connect()
    }


    /**
     * Builds the accept payload entirely from the booking fields stored in prefs, so they must
     * already describe the booking being accepted. A JSONException only prints a stack trace. The
     * emit then still goes out with the fields put before the failure.
     */
    fun hitAcceptEventSocket() {
        val acceptEvent = JSONObject()
        try {
            acceptEvent.put("booking_id", prefs.getBookingId())
            acceptEvent.put("booked_on", prefs.getBookedOn())
            acceptEvent.put("user_id", prefs.getUserId())
            acceptEvent.put("driver_id", prefs.getDriverId())
            acceptEvent.put("pickup_address", prefs.getPickupAddress())
            acceptEvent.put("drop_address", prefs.getDropAddress())
            acceptEvent.put("pickup_latitude", prefs.getUserPickupLat().toDouble())
            acceptEvent.put("pickup_longitude", prefs.getUserPickupLon().toDouble())
            acceptEvent.put("drop_latitude", prefs.getDropLocationLat().toDouble())
            acceptEvent.put("drop_longitude", prefs.getDropLocationLon().toDouble())
            acceptEvent.put("vehicleTypeSelected", prefs.getVehicleTypeSelected())
            acceptEvent.put("totalFare", prefs.getFare())
            acceptEvent.put("totalTime", prefs.getTotalTime())
            acceptEvent.put("promoCode", prefs.getPromoCode())
            acceptEvent.put("promocodeApplied", prefs.getPromocodeApplied())
            acceptEvent.put("totalDistance", prefs.getBookingDist())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The flags change before the emit: the booking is marked accepted and the dialog is
        // marked no longer shown. onResume sets the accepted flag back to false on every resume.
        prefs.setBookingAcceptedStatus(true)
        prefs.setBookingDialogShownStatus(false)
        socket.emit("accept_reject_request", acceptEvent)
        socket.connect()
    }

    /**
     * Initialize Socket Listeners
     */
    private fun socketListeners() {
        // On each "booking_successfully" event the payload is logged and the ride state is queried
        // again. callOnGoingRideApi observes its reply on the main thread, whatever thread the
        // socket delivers on.
        socket.on("booking_successfully") {
            LogUtils.log("from booking event : " + Gson().toJson(it))
            callOnGoingRideApi()
        }
    }

    /**
     * Supplies the fused LocationRequest and the Play Services, permission and provider checks
     * used by initLocation and requestLocationUpdate.
     */
    private val uiHelper = TrackingHelper()

    /**
     * Code to manage Service lifecycle.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        // bindService in createLocationCallback delivers here later, after the service connects.
        // When createLocationCallback checks mService during onCreate it is still null, so the
        // service's updates start from this callback.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdateService.LocalBinder
            mService = binder.getService()
            mBound = true
            mService!!.requestLocationUpdates()
            mService!!.setLocationServiceCallback(LocationCallbackNoOp)
        }


        // This is called when the connection to the service is lost, not as a result of
        // unbindService. For that reason onDestroy clears mBound itself after unbinding.
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }


    /**
     * Registers the receiver that onStop unregisters and redraws the marker from the stored
     * coordinates. Before any fix, latitude and longitude are still 0.0, so the marker and camera
     * go to 0,0. A GPS prompt appears if the GPS provider is off.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver()
        markerOperations()
        if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
        }
    }

    /**
     * Each return to the screen refreshes the drawer header and re-requests LocationManager
     * updates, which onPause removed. It also re-checks the ride state and reloads the stats. The
     * accepted flag is reset to false here, even after hitAcceptEventSocket set it true.
     */
    override fun onResume() {
        super.onResume()
        initDrawerHead()
        getLocation()
        manageFragmentOperations()
        hitHomeScreenDataApi()
        prefs.setBookingAcceptedStatus(false)
    }

    private fun initDrawerHead() {
        slideBarHeaderDriverNumber.text = prefs.getMobileNumber()
        driverNameHeadSideBar.text = prefs.getDriverName()
        // The stored profile picture path is appended to the server base. A blank path skips
        // loading and leaves the view's current image. A failed load falls back to
        // profile_placeholder.
        if (!prefs.getDriverProfilePic().isBlank()) {
            Picasso.get().load("https://api.taxi-service.example/" + prefs.getDriverProfilePic())
                    .placeholder(R.mipmap.famlist_usericon).error(
                            R.mipmap.profile_placeholder).into(iv_driverProfile_drawer)
        }
    }

    /**
     * Set from the launching intent in initIntent and from each broadcast. notificationOperations
     * reads its extras and then sets it to null.
     */
    private var intentFromNotification: Intent? = null
    internal var canGetLocation: Boolean = false

    /**
     * This private no-argument method calls the framework's two-argument registerReceiver with the
     * class-level receiver and filter. unregisterMyReceiver undoes it in onStop.
     */
    private fun registerReceiver() {
        registerReceiver(broadcastReceiver, intentFilter)

    }

    /**
     * With back-stack entries, the fragment in include_home_layout runs its own ongoing-ride query
     * if it is a BookingDetailFragment or an OnRideFragment. Any other fragment triggers no query.
     * BookingDetailFragment and OnRideFragment are swapped in without addToBackStack, so when only
     * they are showing the count stays 0 and the activity queries instead. An empty driver id
     * skips every query.
     */
    private fun manageFragmentOperations() {

        if (supportFragmentManager.backStackEntryCount > 0) {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.include_home_layout)

            if (currentFragment is BookingDetailFragment) {
                if (prefs.getDriverId().isNotEmpty()) {
                    currentFragment.callOnGoingRideApi()
                }
            } else if (currentFragment is OnRideFragment) {
                if (prefs.getDriverId().isNotEmpty()) {
                    currentFragment.callOnGoingRideApi()

                }
            }
        } else {
            if (prefs.getDriverId().isNotEmpty()) {
                callOnGoingRideApi()
            }
        }
    }

    /**
     * Same dispatch as manageFragmentOperations but without the driver-id check. It is used by
     * initIntent and by the broadcast receiver.
     */
    private fun manageOngoingRideApi() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.include_home_layout)

            if (currentFragment is BookingDetailFragment) {
                currentFragment.callOnGoingRideApi()
            } else if (currentFragment is OnRideFragment) {
                currentFragment.callOnGoingRideApi()
            }
        } else {
            callOnGoingRideApi()
        }
    }

    /**
     * Both the filter and its init block run at construction, so the single action is in place
     * before onStart registers the receiver. Senders must broadcast with HomeActivity's fully
     * qualified class name as the action.
     */
    val intentFilter = IntentFilter()

    init {
        intentFilter.addAction(HomeActivity::class.java.name)
    }

    /**
     * Each delivery replaces intentFromNotification before anything else. It then refreshes
     * location and the ride state, and the ride reply runs notificationOperations on this intent's
     * extras.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            intentFromNotification = intent
            if (intent.action == HomeActivity::class.java.name) {
                getLocation()
                manageOngoingRideApi()
            }
        }
    }

    /**
     * The request runs on the io scheduler and both handlers run on the main thread, where they
     * change views and the progress bar.
     */
    private fun hitHomeScreenDataApi() {
        showProgressBar(true)
        apiService.homeScreenDataApi(prefs.getAccessToken(), prefs.getDriverId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    homeScreenDataSuccess(it)
                }, {
                    homeScreenDataFailure(it)
                })
    }

    private fun homeScreenDataFailure(throwable: Throwable?) {
        showProgressBar(false)
        // RxJava passes a non-null Throwable to onError, so the !! holds here. The error is shown
        // against home_containter.
        ErrorUtil.handlerGeneralError(this@HomeActivity, home_containter, throwable!!)
    }

    private fun homeScreenDataSuccess(response: HomeScreenDataResponse) {
        showProgressBar(false)
        // Only the first element of response is read. An empty list would throw
        // IndexOutOfBoundsException at this index.
        totalKmDrivenTv_home.text = "${response.response[0].kmsDriven}"
        todayRidesTv_home.text = "${response.response[0].todayRides}"
        yourBalanceTv_home.text = "${response.response[0].yourBalance}"
    }

    /**
     * Sends the status the driver switched to. The local status and icon have already been flipped
     * by changeDriverAvailabilityStatus.
     */
    private fun statusAvailabilityApi(status: Boolean) {
        showProgressBar(true)
        apiService.driverAvailability(prefs.getAccessToken(), status).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onStatusSuccess(it)
                }, {
                    onStatusFailure(it)
                })
    }

    private fun onStatusFailure(throwable: Throwable) {
        showProgressBar(false)
        // The status and switch flipped before the request go back to what the server still holds.
        prefs.setService_status(!prefs.getService_status())
        // The icon follows the restored status. For example, a failed switch-on puts the status
        // back to false and shows toggle_off again.
        iv_home_switch.setImageResource(if (prefs.getService_status()) R.mipmap.toggle_on else R.mipmap.toggle_off)
        ErrorUtil.handlerGeneralError(this@HomeActivity, drawer_layout, throwable)
    }

    /**
     * The server's status overwrites the local one. The switch icon is not redrawn here, so it
     * keeps the state set before the request.
     */
    private fun onStatusSuccess(response: ServiceAvailabilityResponse) {
        showProgressBar(false)
        prefs.setService_status(response.response.service_status)
        if (response.response.service_status) {

            showShortToast("Driver is online", this)
        } else {
            showShortToast("Driver is offline", this)
        }

    }

    /**
     * Unlike the other calls, this one shows no progress bar. It runs from onCreate, onResume,
     * broadcasts and socket events without visible feedback.
     */
    private fun callOnGoingRideApi() {
        apiService.onGoingRideStatusApi(prefs.getAccessToken(), prefs.getDriverId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onGoingRideStatusApiSuccess(it)
                }, {
                    onGoingRideStatusApiFailure(it)
                })
    }

    private fun onGoingRideStatusApiFailure(throwable: Throwable?) {
        ErrorUtil.handlerGeneralError(this@HomeActivity, home_containter, throwable!!)
    }

    private fun onGoingRideStatusApiSuccess(response: OnGoingRideApiResponse?) {
        onGoingResponse = response
        // notificationOperations runs on every ongoing-ride reply and acts on a notification's
        // extras once. The booking status is stored before any branching, and a null response or
        // status throws at the !! casts.
        prefs.setBookingStatus(response!!.response!!.booking_status!!)
        notificationOperations(response.response)
        val cityStatus =
            response.response!!.type.equals("city") || response.response!!.type.equals(
                "instant")
        if (cityStatus || response.response!!.type.equals("outgoing")) {


            when (response.response!!.booking_status!!) {
                // NO_BOOKING and DRIVER_ASSIGNED change nothing, and a status not listed here also
                // falls through. Only status 4, DRIVER_ARRIVED and STARTED_RIDE switch the screen.
                AppConstant.NO_BOOKING -> {
                }
                AppConstant.DRIVER_ASSIGNED -> {
                }
                4 -> {
                    showBookingDetailLayout()
                    launchBookingDetailsFragment()
                }

                AppConstant.DRIVER_ARRIVED -> {
                    showBookingDetailLayout()
                    launchOnRideFragment()
                }

                AppConstant.STARTED_RIDE -> {
                    showBookingDetailLayout()
                    launchOnRideFragment()
                }
            }

        } else if (response.response!!.type.equals("rental")) {
            when (response.response!!.booking_status!!) {
                4 -> {
                    showBookingDetailLayout()
                    launchOnRideFragment()
                }
            }
        }
    }

    /**
     * Binds LocationUpdateService with RIDE_STATE set to true, and BIND_AUTO_CREATE creates the
     * service if needed. It then builds the fused callback that requestLocationUpdate registers.
     * That callback only logs each fix and prompts for GPS; the map position comes from
     * mLocationListener.
     */
    private fun createLocationCallback() {
        val intent = Intent(this, LocationUpdateService::class.java)
        intent.putExtra("RIDE_STATE", true)
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        if (mService != null) {
            mService!!.requestLocationUpdates()
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                if (locationResult!!.lastLocation == null) {
                    return
                }
                val latitude = locationResult.lastLocation.latitude
                val longitude = locationResult.lastLocation.longitude
                val latLng = LatLng(latitude, longitude)
                Log.e("Location", "${latLng.latitude} , ${latLng.longitude}")
                // Each fix with GPS off shows the alert, unless it is showing already.
                if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps()
                }
            }
        }
    }

    /**
     * The order matters: the logged-in flag is set first, then the launching intent is handled,
     * then ref is set, then background location starts. Fixes from initIntent's getLocation are
     * delivered later on the main looper, after fireBaseReference has set ref.
     */
    override fun init(savedInstanceState: Bundle?) {
        loginStatus(true)
        initIntent()
        fireBaseReference()
        myReceiver = MyReceiver()

        /*Initialize Background Location*/
        initLocation()
    }

    private fun initLocation() {
        // createLocationCallback must run before requestLocationUpdate, which passes the lateinit
        // locationCallback to the fused client.
        createLocationCallback()
        locationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = uiHelper.getLocationRequest()

        // Without Play Services it shows a toast and pops the back stack instead of requesting
        // fused updates.
        if (!uiHelper.isPlayServicesAvailable(this)) {
            Toast.makeText(this, "Play Services did not installed!", Toast.LENGTH_SHORT).show()
            fragmentManager!!.popBackStack()
        } else {
            requestLocationUpdate()
        }
    }

    /**
     * Without fine-location permission it only asks for it. With permission but the provider off,
     * nothing is requested. Otherwise fused updates go to locationCallback on the calling thread's
     * looper, which is the main one when onCreate calls it.
     */
    private fun requestLocationUpdate() {
        if (!uiHelper.isHaveLocationPermission(this)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), AppConstant.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
        } else {
            if (uiHelper.isLocationProviderEnabled(this)) {
                locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
            }
        }
    }


    private fun loginStatus(status: Boolean) {
        prefs.setLoggedIn(status)
    }

    /**
     * Runs once from init with the intent that started the activity. A notification that launched
     * the screen is therefore handled when the first ongoing-ride reply arrives.
     */
    private fun initIntent() {
        intentFromNotification = intent
        getLocation()
        manageOngoingRideApi()
    }


    /**
     * Handle different operation
     */
    private fun notificationOperations(ongoingResponse: OnGoingRideApiResponse.Response?) {

        // Acts only when the stored intent has a notification_type extra. A present extra that is
        // not an int reads as -1, which matches no branch, and the intent is still cleared
        // afterwards.
        if ((intentFromNotification != null) && ((intentFromNotification?.hasExtra("notification_type")) == true)) {
            val type: Int? = intentFromNotification?.getIntExtra("notification_type", -1)

            when (type) {
                0 -> {
                    // The cancelled-booking dialog cannot be closed by an outside touch. The click
                    // listener is set on titleDialog, and it starts HomeActivity again without
                    // dismissing this dialog.
                    val dialogView = LayoutInflater.from(this)
                            .inflate(R.layout.cancelled_booking_dialog, drawer_layout, false)
                    val alertDialog =
                        AlertDialog.Builder(this).setView(dialogView).show()
                    alertDialog.setCanceledOnTouchOutside(false)

                    val okButton = alertDialog.findViewById<TextView>(R.id.titleDialog)!!
                    okButton.setOnClickListener {
                        startActivity(Intent(this@HomeActivity, HomeActivity::class.java))
                    }
                }

                2, 3 -> {
                    // The booking dialog appears only if the booking status is none of 4,
                    // DRIVER_ARRIVED or STARTED_RIDE, and the booking-request flag is set. A null
                    // response also passes this check. The flag is cleared right after, so later
                    // replies show no second dialog. For example, type 2 with status 4 shows
                    // nothing.
                    val status = ongoingResponse?.booking_status
                    if (status != 4 && status != AppConstant.DRIVER_ARRIVED && status != AppConstant.STARTED_RIDE) {
                        prefs.getBookingDialogShownStatus()
                        if (prefs.isBookingRequest()) {
                            showNewBookingDialog(type)
                            prefs.setBookingRequest(false)
                        }

                    }
                }
                9 -> {
                    // A blank user id skips the call screen, and an empty channel id skips it as
                    // well. The extras passed on tell AudioCallActivity the call comes from here
                    // and which channel to use.
                    if (!prefs.getUserId().isBlank()) {
                        // The channel id comes with the notification's intent, as the type does.
                        // The !! throws if that extra is absent.
                        val channelId = intentFromNotification!!.getStringExtra("channel_id")!!
                        if (channelId.isNotEmpty()) {
                            val intent = Intent(this@HomeActivity, AudioCallActivity::class.java)
                                    .putExtra("calling_status", AppConstant.CALL_FROM)
                                    .putExtra("channel_id", channelId)
                                    .putExtra("notification_type", type)
                                    .putExtra("", prefs.getUserId())
                            startActivity(intent)
                        }
                    }
                }

                10 -> {
                    // Type 10 opens AudioCallActivity with only the notification type and no
                    // user-id check.
                    val intent = Intent(this@HomeActivity, AudioCallActivity::class.java)
                            .putExtra("notification_type", type)
                    startActivity(intent)
                }

            }
            // Cleared for every type, including ones no branch matched, so the same extras are
            // never handled twice.
            intentFromNotification = null
        }
    }


    private fun showNewBookingDialog(notificationType: Int) {
        // The shown flag is set before the dialog is built, and onBackPressed and the accept and
        // reject paths read it. The fields are filled from the booking data already stored in
        // prefs.
        prefs.setBookingDialogShownStatus(true)
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.booking_detail_dialog, drawer_layout, false)
        bookingAlertDialog = AlertDialog.Builder(this).setView(dialogView).show()
        bookingAlertDialog?.let { dialog ->
            if (!prefs.getUserImage().isBlank()) {
                Picasso.get().load(prefs.getUserImage()).placeholder(R.mipmap.usermap_icon)
                        .error(R.mipmap.usermap_icon)
                        .into(dialog.findViewById<ImageView>(R.id.iv_userpic_alert)!!)
            }
            dialog.findViewById<TextView>(R.id.tv_fare_alert)!!.text = prefs.getFare()
            dialog.findViewById<TextView>(R.id.tv_userName_alert)!!.text = prefs.getUserName()
            dialog.findViewById<TextView>(R.id.tv_distance_alert)!!.text = prefs.getBookingDist()
            dialog.findViewById<TextView>(R.id.tv_dropAddress_alert)!!.text = prefs.getDropAddress()
            dialog.findViewById<TextView>(R.id.tv_pickupAddress_alert)!!.text =
                prefs.getPickupAddress()
            dialog.findViewById<TextView>(R.id.tv_phoneNumber_alert)!!.text =
                prefs.getUserMobileNumber()


            // The timer, the accept and reject listeners and the dismiss listener each receive the
            // dialog, this activity and the notification type. The dismiss listener also gets the
            // timer.
            val countDownTimer = BookingTimer(
                dialog, 10000, 1000,
                this,
                notificationType
            )
            countDownTimer.start()
            val btnAccept = dialog.findViewById<Button>(R.id.btn_booking_accept)!!
            val accept = BookingAcceptClickListener(dialog, this, notificationType)
            btnAccept.setOnClickListener(accept)

            val btnReject = dialog.findViewById<Button>(R.id.btn_booking_reject)!!
            val reject = BookingRejectClickListener(dialog, this, notificationType)
            btnReject.setOnClickListener(reject)

            bookingAlertDialog?.setOnDismissListener(
                BookingDialogDismissListener(
                    countDownTimer,
                    this,
                    notificationType
                )
            )

            dialog.setCanceledOnTouchOutside(false)
        }


    }


    /**
     * Api to accept the advance bookings for later
     */
    fun hitAcceptBookingAPI() {
        // This call goes through RetrofitUtil.apiService() rather than the inherited apiService.
        // It sends the booking id already stored in prefs.
        showProgressBar(true)
        RetrofitUtil.apiService().onAcceptAdvanceBooking(prefs.getAccessToken(), prefs.getDriverId(),
                prefs.getBookingId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAcceptAdvanceRideSuccess(it) }, { onAcceptAdvanceRideFailure(it) })
    }

    /**
     * A failure hides the progress bar and shows why; no dialog state or flag changes.
     */
    private fun onAcceptAdvanceRideFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this@HomeActivity, home_containter, throwable!!)
    }

    /**
     * Clears the dialog-shown flag and replaces the stored booking id with the one the server
     * returned. A missing id throws at the !!.
     */
    private fun onAcceptAdvanceRideSuccess(response: AcceptAdvanceRideResponse?) {
        showProgressBar(false)
        prefs.setBookingDialogShownStatus(false)
        prefs.setBookingId(response?.response?.booking_id!!)
    }


    /**
     * Api to Reject the advance bookings for later
     */
    fun hitRejectBookingAPI() {
        // Sends the stored booking id through RetrofitUtil, the same way hitAcceptBookingAPI does.
        showProgressBar(true)
        RetrofitUtil.apiService().onRejectAdvanceBooking(prefs.getAccessToken(), prefs.getDriverId(),
                prefs.getBookingId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onRejectAdvanceRideSuccess(it) }, { onRejectAdvanceRideFailure(it) })
    }

    /**
     * A failed reject only hides the progress bar. No message is shown and the flags keep their
     * values.
     */
    private fun onRejectAdvanceRideFailure(throwable: Throwable?) {
        showProgressBar(false)
    }

    /**
     * On success the booking is marked rejected and the dialog no longer shown, which
     * showNewBookingDialog and onBackPressed rely on.
     */
    private fun onRejectAdvanceRideSuccess(response: RejectAdvanceRideResponse) {
        showProgressBar(false)
        prefs.setBookingRejectedStatus(true)
        prefs.setBookingDialogShownStatus(false)
    }

    /**
     * Uses replace without addToBackStack. backStackEntryCount does not grow, and back cannot
     * return to the replaced fragment. launchOnRideFragment works the same way.
     */
    private fun launchBookingDetailsFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.include_home_layout, BookingDetailFragment())
        transaction.commit()
    }

    private fun launchOnRideFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        transaction.replace(R.id.include_home_layout, OnRideFragment())
        transaction.commit()
    }

    /**
     * getLocation runs here only when PermissionUtil.checkRequestLocPermission returns true.
     * onRequestPermissionsResult calls it again after a later grant.
     */
    override fun initControl() {
        startMapSync()
        getIds()
        if (PermissionUtil.checkRequestLocPermission(this@HomeActivity, this)) {
            getLocation()
        }
    }

    /**
     * The cast throws if map_fragmentHome is not a SupportMapFragment. onMapReady receives the map
     * asynchronously.
     */
    private fun startMapSync() {
        (supportFragmentManager.findFragmentById(R.id.map_fragmentHome) as SupportMapFragment).getMapAsync(
                this)
    }

    /**
     * Every listed view shares this activity as its click listener. onClick tells them apart by
     * comparing the clicked view with each property.
     */
    private fun getIds() {
        iv_notifications_homeToolbar.setOnClickListener(this)
        iv_menu_homeToolbar.setOnClickListener(this)
        tv_city.setOnClickListener(this)
        tv_outCity.setOnClickListener(this)
        tv_rental.setOnClickListener(this)
        btn_cancel_ride.setOnClickListener(this)
        btn_arrive_ride.setOnClickListener(this)
        iv_driverProfile_drawer.setOnClickListener(this)
        tv_myRides.setOnClickListener(this)
        tv_revenue.setOnClickListener(this)
        tv_statistics.setOnClickListener(this)
        tv_promotionsNOffers.setOnClickListener(this)
        tv_settings.setOnClickListener(this)
        tv_logout.setOnClickListener(this)
        iv_home_switch.setOnClickListener(this)
        tv_sosEmergency.setOnClickListener(this)
        tv_help.setOnClickListener(this)
        homeIvCurrentLocation.setOnClickListener(this)
    }

    /**
     * Both reset helpers clear all three tabs before one tab is highlighted, so exactly one tab
     * looks selected after each click.
     */
    private fun setDefaultTextColor() {
        tv_city.setTextColor(Color.WHITE)
        tv_outCity.setTextColor(Color.WHITE)
        tv_rental.setTextColor(Color.WHITE)
    }

    private fun setDefaultButtonBackground() {
        tv_city.setBackgroundResource(R.drawable.bg_white_border_round_corner)
        tv_outCity.setBackgroundResource(R.drawable.bg_white_border_round_corner)
        tv_rental.setBackgroundResource(R.drawable.bg_white_border_round_corner)
    }

    private fun showProgressBar(status: Boolean) {
        progressBar_home.visibility = if (status) View.VISIBLE else View.GONE
    }

    /**
     * Only GPS_REQUEST with RESULT_OK re-runs getLocation. Any other result leaves location state
     * as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConstant.GPS_REQUEST && resultCode == Activity.RESULT_OK) {
            getLocation()
        }
    }

    /**
     * btn_arrive_ride adds OnDestinationFragment to the back stack, unlike the booking and ride
     * fragments, so onBackPressed can pop it.
     */
    override fun onClick(v: View) {
        when (v) {
            iv_notifications_homeToolbar -> {
                startActivity(Intent(this@HomeActivity, NotificationActivity::class.java))
            }
            iv_menu_homeToolbar -> drawer_layout.openDrawer(Gravity.START)
            tv_city -> cityClicked()
            tv_outCity -> outCityClicked()
            tv_rental -> rentalClicked()
            iv_driverProfile_drawer -> driverProfileClicked()
            tv_myRides -> launchMyRideActivity()
            tv_revenue -> launchRevenueActivity()
            tv_statistics -> launchStatisticsActivity()
            tv_promotionsNOffers -> launchPromotionsNOfferActivity()
            tv_settings -> launchSettingFragment()
            tv_logout -> hitLogOutAPI()
            iv_home_switch -> changeDriverAvailabilityStatus()
            tv_sosEmergency -> {
                drawer_layout.closeDrawer(Gravity.START)
                hitSOSApi()
            }

            tv_help -> launchHelpActivity()
            homeIvCurrentLocation -> locateToCurrentLoc()
            btn_cancel_ride -> showCancelBookingDialog()
            btn_arrive_ride -> supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.include_home_layout, OnDestinationFragment())
                    .addToBackStack(null).commit()
        }
    }

    private fun locateToCurrentLoc() {
        markerOperations()
    }


    private fun launchHelpActivity() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this@HomeActivity, HelpActivity::class.java))
    }

    /**
     * The address sent is whatever mLocationListener last reverse-geocoded. It is only as fresh as
     * the last fix taken while GPS was on.
     */
    private fun hitSOSApi() {
        showProgressBar(true)
        apiService.hitSOS(prefs.getAccessToken(), prefs.getDriverId(), currentAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSOSSuccess(it)
                }, {
                    onSOSFailure(it)
                })
    }

    private fun onSOSFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this@HomeActivity, home_containter, throwable!!)
    }

    private fun onSOSSuccess(response: HitSOSResponse?) {
        showProgressBar(false)
        showShortToast("SOS Sent Successfully!!", this)
    }


    private fun hitLogOutAPI() {
        showProgressBar(true)
        apiService.logOutApi(prefs.getAccessToken(), false, prefs.getDriverId()).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            onLogoutSuccess(it)
        }, {
            onLogoutFailure(it)
        })
    }

    /**
     * Stops updates through a new GPSTracker and wipes every stored preference. It then starts
     * LoginActivity with NEW_TASK and CLEAR_TASK, which clears the current task. The server
     * message is still shown after the preferences are deleted.
     */
    private fun onLogoutSuccess(response: LogOutApiResponse?) {
        showProgressBar(false)
        GPSTracker(this, this).stopUsingGPS()
        prefs.deletePreferences()
        showShortToast("${response!!.message}", this)
        startActivity(Intent(this, LoginActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun onLogoutFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this@HomeActivity, home_containter, throwable!!)
    }


    /**
     * Change Driver Live Availability Status
     */
    private fun changeDriverAvailabilityStatus() {
        // The local status flips at once and the request goes out. onStatusSuccess then overwrites
        // it with the server's value, while a failure flips the value and the switch icon back.
        prefs.setService_status(if (prefs.getService_status()) {
            statusAvailabilityApi(false)
            iv_home_switch.setImageResource(R.mipmap.toggle_off)
            false
        } else {
            statusAvailabilityApi(true)
            iv_home_switch.setImageResource(R.mipmap.toggle_on)
            true
        })
    }

    private fun launchFareDetailsActivity() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this, InvoiceActivity::class.java))
    }

    /**
     * This fragment is added to the back stack. It hides the toolbar, and onBackPressed
     * restores it when the last entry is popped.
     */
    private fun launchSettingFragment() {
        home_toolbars.visibility = View.GONE
        drawer_layout.closeDrawer(Gravity.START)
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_ENTER_MASK)
                .replace(R.id.include_home_layout, SettingFragment())
                .addToBackStack(null).commit()
    }


    private fun launchPromotionsNOfferActivity() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this, PromotionsAndOffersActivity::class.java))
    }

    private fun launchStatisticsActivity() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this, StatisticsActivity::class.java))
    }

    private fun launchRevenueActivity() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this, RevenueActivity::class.java))
    }

    private fun launchMyRideActivity() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this, MyRideActivity::class.java))
    }

    private fun driverProfileClicked() {
        drawer_layout.closeDrawer(Gravity.START)
        startActivity(Intent(this, EditProfileActivity::class.java))
    }

    /**
     * Rental sets rideType to 3, out-city to 2 and city to 1. The value lives in the companion
     * object, so it outlasts this instance.
     */
    private fun rentalClicked() {
        rideType = 3
        setDefaultTextColor()
        setDefaultButtonBackground()
        tv_rental.setBackgroundResource(R.drawable.bg_white_round_corner)
        tv_rental.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun outCityClicked() {
        rideType = 2
        setDefaultTextColor()
        setDefaultButtonBackground()
        tv_outCity.setBackgroundResource(R.drawable.bg_white_round_corner)
        tv_outCity.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun cityClicked() {
        rideType = 1
        setDefaultTextColor()
        setDefaultButtonBackground()
        tv_city.setBackgroundResource(R.drawable.bg_white_round_corner)
        tv_city.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun showCancelBookingDialog() {
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.cancel_booking_dialog_layout,
                    drawer_layout, false)
        // Outside touches do not close this dialog. Both listeners receive it, so whichever button
        // is tapped can close it.
        val cancelDialog = AlertDialog.Builder(this).setView(dialogView).show()
        cancelDialog.setCanceledOnTouchOutside(false)

        // btn_cancellation_reject gets CancelBookingDialogCloseListener and btn_cancellation_accept gets
        // CancelBookingDialogDismissListener. The local variable names are the other way round.
        val rejectButton = dialogView.btn_cancellation_reject
        val accept = CancelBookingDialogCloseListener(cancelDialog)
        rejectButton.setOnClickListener(accept)

        val acceptButton = dialogView.btn_cancellation_accept
        val reject = CancelBookingDialogDismissListener(cancelDialog)
        acceptButton.setOnClickListener(reject)
    }

    override fun onBackPressed() {
        // Back is handled in a fixed order. An open drawer is closed first. With back-stack
        // entries, the fragment type decides. With an empty stack, a booking dialog flagged as
        // shown is dismissed, and otherwise the default back runs. A fragment of another type with
        // stack entries makes back do nothing.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.include_home_layout)

        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            when (currentFragment) {
                is BookingDetailFragment -> {

                    home_toolbars.visibility = View.GONE
                    super.onBackPressed()
                }
                is OnRideFragment -> {
                    home_toolbars.visibility = View.GONE
                    super.onBackPressed()
                }
                is OnDestinationFragment -> {
                    home_toolbars.visibility = View.GONE
                    super.onBackPressed()
                }

                is SettingFragment -> {
                    // For example, SettingFragment as the only entry makes the toolbar visible
                    // again before popping. With more entries it pops and leaves the toolbar
                    // hidden.
                    if (supportFragmentManager.backStackEntryCount == 1) {
                        home_toolbars.visibility = View.VISIBLE
                        supportFragmentManager.popBackStack()
                    } else {
                        supportFragmentManager.popBackStack()
                    }


                }
            }

        } else {
            // The flag is read from prefs, so it decides even when bookingAlertDialog is null. In
            // that case the ?. skips the dismiss and the flag is still cleared.
            if(prefs.getBookingDialogShownStatus()){
                bookingAlertDialog?.dismiss()
                prefs.setBookingDialogShownStatus(false)
            }else{
            super.onBackPressed()
        }

    }
}

/**
 * Hides the toolbar and the main home view and shows the booking-detail container. Nothing in this
 * class switches them back.
 */
private fun showBookingDetailLayout() {
    home_toolbars.visibility = View.GONE
    include_home_main.visibility = View.GONE
    include_booking_detail.visibility = View.VISIBLE
}

/**
 * Null until onMapReady runs. markerOperations skips the camera and marker work until then.
 */
private var mMap: GoogleMap? = null

override fun onMapReady(googleMap: GoogleMap) {
    mMap = googleMap
}

/**
 * Uses the latitude and longitude last written by mLocationListener or getLocation. The old marker
 * is removed even when the map is not ready yet. The camera then moves to the point and animates
 * to zoom level 14.
 */
private fun markerOperations() {
    currLat = latitude
    currLong = longitude
    if (mCurrLocationMarker != null) {
        mCurrLocationMarker!!.remove()
    }
    markerOptions = MarkerOptions()
    markerOptions.position(LatLng(currLat!!, currLong!!))
    markerOptions.title("Current Position")
    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
    if (mMap != null) {
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(
                LatLng(currLat!!, currLong!!)))
        mMap!!.animateCamera(CameraUpdateFactory.zoomTo(14f))
        mCurrLocationMarker = mMap!!.addMarker(markerOptions)
    }
}

/**
 * Only REQUEST_CODE_LOCATION is handled. A grant in the first slot re-runs getLocation, and a
 * denial calls checkRequestLocPermission again.
 */
override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                        grantResults: IntArray) {
    when (requestCode) {
        AppConstant.REQUEST_CODE_LOCATION -> {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation()
            } else {
                PermissionUtil.checkRequestLocPermission(this@HomeActivity, this)
            }
        }
    }
}

fun setCustomObjectListener(listener: TrackingCallbacks) {
    this.trackDriverCallback = listener
}


// flag for GPS status
var isGPSEnabled = false
// flag for network status
internal var isNetworkEnabled = false
/**
 * Holds the last-known fix read in getLocation. mLocationListener writes latitude and longitude
 * directly and does not update this field.
 */
internal var location: Location? = null // location
/**
 * Both coordinates stay 0.0 until a fix arrives. The listener, getLocation and markerOperations
 * read and write them.
 */
internal var latitude = 0.0 // latitude
internal var longitude = 0.0 // longitude


/**
 * getLocation registers this listener with the network and GPS providers, each with a 5000 ms
 * interval and no distance threshold. stopUsingGPS removes it.
 */
private val mLocationListener: LocationListener = object : LocationListener {

    // With GPS off, each fix is dropped and the alert is shown. Otherwise the fix is stored,
    // pushed to Firebase and reverse-geocoded for SOS. The marker is redrawn even when location is
    // null.
    override fun onLocationChanged(location: Location?) {
        if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
        } else {
            if (location != null) {
                latitude = location.latitude
                longitude = location.longitude
                updateLocation(location.latitude, location.longitude)
                currentAddress =
                        "${MapUtil.latLngToAddress(
                                this@HomeActivity,
                                location.latitude,
                                location.longitude)}"
            }
            markerOperations()
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}

/**
 * To get Current Live location of the device
 */
fun getLocation() {
    // Any exception raised below, including a SecurityException from requestLocationUpdates, is
    // printed and swallowed, so the caller never sees a failure.
    try {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getting GPS status
        isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // getting network status
        isNetworkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With both providers off, it prompts and runs GpsUtils' check. canGetLocation keeps its
        // previous value in that case.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            buildAlertMessageNoGps()


            GpsUtils(this, this).checkGPSAvailability()
        } else {
            this.canGetLocation = true
            // First get location from Network Provider
            if (isNetworkEnabled) {
                Log.d("Network", "Network")
                if (locationManager != null) {
                    // Network updates go to mLocationListener. The cached network fix, if there is
                    // one, sets latitude and longitude at once, without waiting for the first
                    // update.
                    locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            5000,
                            0f, mLocationListener)
                    location =
                            locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (location != null) {
                        latitude = location?.latitude!!
                        longitude = location?.longitude!!
                    }
                }
            }
            // if GPS Enabled get lat/long using GPS Services
            if (isGPSEnabled) {
                // GPS is requested only when the network path left location null, either because
                // the network provider is off or because it has no cached fix. For example, with
                // both providers on and a cached network fix, only network updates are registered.
                if (location == null) {
                    // Permission is requested only when neither fine nor coarse location is
                    // granted. Either one is enough to go on to the GPS request.
                    if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                Array(1) { Manifest.permission.ACCESS_FINE_LOCATION }, AppConstant.PERMISSIONS_REQUEST_LOCATION)
                    } else {
                        locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000,
                                0f, mLocationListener)
                        Log.d("GPS Enabled", "GPS Enabled")
                        if (locationManager != null) {
                            location = locationManager!!
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            if (location != null) {
                                latitude = location?.latitude!!
                                longitude = location?.longitude!!
                            }
                        }
                    }
                }
            }


        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


/**
 * Stop receiving location updates
 */
fun stopUsingGPS() {
    // Removes this listener from both providers at once. onPause calls this, and onResume
    // registers again through getLocation.
    if (locationManager != null) {
        locationManager!!.removeUpdates(mLocationListener)
    }
}

/**
 *
 * Function to return the current latitude
 */
fun getLatitude(): Double {
    // When a last-known fix is stored, its latitude replaces the field before returning.
    // getLongitude does the same for longitude.
    if (location != null) {
        latitude = location?.latitude!!
    }
    return latitude
}

/*
returning longitude */
fun getLongitude(): Double {
    if (location != null) {
        longitude = location?.longitude!!
    }
    return longitude
}


/**
 * Ask user to enable GPS and redirect to location settings
 */
fun buildAlertMessageNoGps() {
    // The dialog cannot be cancelled. Yes opens the location settings with request code 33. While
    // one is showing, repeated calls build no other.
    if (gpsAlertDialog?.isShowing == true) return
    val builder =
        AlertDialog.Builder(this)
    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
            .setCancelable(false)
            .setPositiveButton("Yes",
                    DialogInterface.OnClickListener { dialog, id ->
                        startActivityForResult(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), AppConstant.GPS_REQUEST)
                    })
            .setNegativeButton("No", NoGpsDialogCancelListener)
    val alert = builder.create()
    alert.show()
    gpsAlertDialog = alert
}


private fun fireBaseReference() {
    // ref is set in init and read by updateLocation on each fix.
    ref = FirebaseDatabase.getInstance().getReference("Drivers")
}

fun updateLocation(lat: Double, lng: Double) {
    val hashMap = HashMap<String, Any>()
    // A blank driver id writes nothing. Otherwise setValue replaces the whole child under the
    // driver id with these four fields on every fix, so any other fields under that child are
    // removed.
    if (!prefs.getDriverId().isBlank()) {
        hashMap["id"] = prefs.getDriverId()
        hashMap["currentLat"] = lat
        hashMap["currentLong"] = lng
        hashMap["service_status"] = prefs.getService_status()


        ref!!.child(prefs.getDriverId()).setValue(hashMap)
    }
}


private inner class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Reads a Location extra under a fixed key and only logs its coordinates. Nothing else in
        // the class uses the value.
        val location: Location? =
            intent.getParcelableExtra("com.google.android.gms.location.sample.locationupdatesforegroundservice.location")
        if (location != null) {
            LogUtils.log("${location.latitude}**********${location.longitude}")

        }
    }
}

private fun unregisterMyReceiver() {
    // Undoes the registerReceiver call made in onStart, so each onStart and onStop pair registers
    // and unregisters once.
    unregisterReceiver(broadcastReceiver)
}

private lateinit var myReceiver: HomeActivity.MyReceiver
private fun initIntentFilter() {
}

private lateinit var markerOptions: MarkerOptions

override fun onPause() {
    // Only the LocationManager updates stop while paused. Fused and service updates keep running
    // until onDestroy.
    stopUsingGPS()
    super.onPause()
}

override fun onStop() {
    unregisterMyReceiver()
    super.onStop()
}

/**
 * Undoes what onCreate started: the socket and its listener, the bound location service and the
 * fused location updates.
 */
override fun onDestroy() {
    // The booking listener is removed before disconnecting, so no later booking event reaches
    // callOnGoingRideApi during teardown.
    socket.off("booking_successfully")
    socket.disconnect()
    if (mBound) {
        unbindService(mServiceConnection)
        mBound = false
    }
    // locationProviderClient and locationCallback were both set in initLocation during onCreate,
    // so they are initialised by the time this runs.
    locationProviderClient.removeLocationUpdates(locationCallback)
    super.onDestroy()
}
    }
