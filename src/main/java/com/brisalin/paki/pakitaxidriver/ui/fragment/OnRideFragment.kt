/*
 * Runs the driver's screen for a ride in progress. It fetches the current booking, shows the
 * passenger and the start, end and cancel controls, draws the route to the drop point on a Google
 * map, writes the driver's position to a Firebase "Drivers" node and adds up the distance driven.
 * Location fixes come in two ways: a fused-location callback requested in init, and local
 * broadcasts from the bound LocationUpdateService, handled by MyReceiver. Both write to Firebase,
 * and both add to distanceDriven while prefs.rideStartedStatus is true; only the broadcast path
 * redraws the map through trackDriver. onActivityCreated must build the receiver, service binding
 * and location client before onStart registers the receiver and fetches the booking, and ending a
 * ride goes by booking type to the invoice screen or to the rental end API.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.connection.ApiServices
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.model.DirectionResults
import com.brisalin.paki.pakitaxidriver.response.EndRideOutResponse
import com.brisalin.paki.pakitaxidriver.response.EndRideRentalResponse
import com.brisalin.paki.pakitaxidriver.response.EndRideResponse
import com.brisalin.paki.pakitaxidriver.response.OnCancelBookingResponse
import com.brisalin.paki.pakitaxidriver.response.OnGoingRideApiResponse
import com.brisalin.paki.pakitaxidriver.response.StartRideResponse
import com.brisalin.paki.pakitaxidriver.service.LocationUpdateService
import com.brisalin.paki.pakitaxidriver.trackingdriver.LatLngInterpolator
import com.brisalin.paki.pakitaxidriver.trackingdriver.MarkerAnimation
import com.brisalin.paki.pakitaxidriver.ui.activity.BaseActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.ChatActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.InvoiceActivity
import com.brisalin.paki.pakitaxidriver.util.DirectionUtils
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.LogUtils
import com.brisalin.paki.pakitaxidriver.util.MapUtil
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil
import com.brisalin.paki.pakitaxidriver.util.RouteDecode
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
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.SquareCap
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import kotlin.math.ceil

class OnRideFragment : Fragment(), OnMapReadyCallback, View.OnClickListener {

    //---------------- lateinit values----------------------------
    private lateinit var locationCallback: LocationCallback

    //----------------All Private Values---------------------------------------------
    private val uiHelper = TrackingHelper()
    /**
     * Removed by updateMarkerPosition just before the first car marker is added.
     */
    private var initialMarker: Marker? = null
    /**
     * Replaced by prefs.driverId in getDataFromPref; it is the Firebase child key, and
     * updateLocation writes only while it is not blank.
     */
    private var driverId = "123"
    /**
     * Passenger id from the ongoing-ride response, passed on to ChatActivity.
     */
    private var user_id = ""
    //-----------Firebase database instance----------------
    private var ref: DatabaseReference? = null
    var isGPSEnabled = false
    internal var isNetworkEnabled = false
    internal var canGetLocation = false
    /**
     * The fused callback updates Firebase and the drop point only while this is non-null.
     */
    internal var location: Location? = null
    /**
     * Last driver fix; trackDriver builds the Directions origin "lat,lng" from these fields, and
     * distanceFromUser measures from them.
     */
    private var latitude = 0.0
    internal var longitude = 0.0
    //------------Boolean flag for checking Internet connection ---------------------------------------------------
    private var isConnected = false

    //----------------Subscription of the ongoing ride request---------------
    private var disposable: Disposable? = null
    /**
     * Distance in meters from the driver to the nearest route vertex, compared with
     * MapUtil.MIN_DISTANCE_FOR_DRAW_NEW_PATH to decide whether to redraw the route.
     */
    private var minDistance = 0f
    lateinit var mLastLocation: Location

    //---------------------------------variables for car movement----------------------------------
    private var firstPickupLat: Double? = null
    private var firstPickupLon: Double? = null
    private var firstPickupLatLng: LatLng? = null
    private var updatedLatLng: LatLng? = null
    private var driverCurrentLatLon: LatLng? = null
    private var userDropLatLon: LatLng? = null
    private var oldLatLng: LatLng? = null
    /**
     * Guards rotateMarker so that a new rotation does not start while the handler loop of the
     * previous one is still running.
     */
    private var isMarkerRotating = false


    //    -----------------Distance driven during the ride----------------------------------
    var distanceDriven = 0.0
    private var rideStartedStatus = false
    /**
     * Previous fix used by saveDistanceDriven; 0.0 in either field means there is no previous fix
     * yet.
     */
    private var oldLat = 0.0
    private var oldLon = 0.0

    //-------------------calculation of distance----------------------
    private var pickupLat: Double? = 0.0
    private var pickupLon: Double? = 0.0
    /**
     * Filled from prefs once a non-rental ongoing-ride response is processed; until then the drop
     * point is (0.0, 0.0), which still passes the !! checks.
     */
    private var dropLat: Double? = 0.0
    private var dropLon: Double? = 0.0

    //----------------Map values-------------------
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private lateinit var markerOptions: MarkerOptions
    private var mCurrLocationMarker: Marker? = null
    /**
     * Decoded vertices of the latest route; when it is empty, trackDriver requests a new route
     * instead of tracking.
     */
    private var polyLineListCurrentToDrop = ArrayList<LatLng>()
    private var polylineOptions: PolylineOptions? = null
    val mapApiService: ApiServices by lazy {
        MapApiServiceFactory()
    }
    /**
     * Makes the first trackDriver call fetch a route whatever the list holds.
     */
    private var firstTime: Boolean = true
    private var totalPolyLine = ArrayList<LatLng>()
    /**
     * onResponse adds each leg's duration value to it, and nothing shown resets it, so it keeps
     * growing across route responses.
     */
    private var arrivalTime: Double? = 0.0
    /**
     * Transparent 100 m circle around the car marker; when the marker leaves it, trackDriver pans
     * the camera and re-centres the circle.
     */
    private var circle: Circle? = null
    internal var currLat: Double = 0.toDouble()
    private var currLong: Double? = null
    private var currentLatLng: LatLng? = null

    //    ---------------------responses----------------------------
    var onGoingResponse: OnGoingRideApiResponse? = null
    var endRideResponse: EndRideResponse? = null
    private var endRideOutResponse: EndRideOutResponse? = null
    var cancelBookingResponse: OnCancelBookingResponse? = null
    private var markerDestination: Marker? = null
    private lateinit var locationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private var mobileNumber: String? = null

    //----------------- local variables---------------------
    val prefs: SharedPreferenceUtil by lazy {
        // The lazy getter needs an attached context on first use and throws otherwise.
        SharedPreferenceUtil.getInstance(context!!)
    }
    private var locationManager: LocationManager? = null

    companion object {
        private const val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2200
    }

    /**
     * Built in init, registered in onStart and unregistered in onStop.
     */
    private var myReceiver: MyReceiver? = null

    // Bound location update service
    private var mLocationService: LocationUpdateService? = null


    // tells the activity whether Service is bound or not
    private var mBound = false


    /**
     * Shared by both bindService calls (createLocationCallback and onStart). On connect it keeps
     * the service, marks it bound, starts its updates and installs a callback; the !! uses of
     * mLocationService in launchInvoiceActivity and onCancelBookingResponseSuccess need this to
     * have happened.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdateService.LocalBinder
            // Evaluated only for its null check: it throws if the fragment is detached when the
            // connection arrives.
            activity!!
            mLocationService = binder.getService()
            mBound = true
            mLocationService!!.requestLocationUpdates()
            mLocationService!!.setLocationServiceCallback(EmptyLocationServiceCallback)
        }

        // Android calls this only when the connection is lost unexpectedly; the reference is
        // cleared, so later !! uses of mLocationService throw until the service reconnects.
        override fun onServiceDisconnected(name: ComponentName) {
            mLocationService = null
            mBound = false
        }
    }

    /**
     * Binds the service with RIDE_STATE set, then builds the fused-location callback that
     * requestLocationUpdate registers.
     */
    private fun createLocationCallback() {
        val activity = activity!!
        val intent = Intent(activity, LocationUpdateService::class.java)
        intent.putExtra("RIDE_STATE", true)
        activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)

    // Binding is asynchronous, so on a first bind mLocationService is still null here and this
    // does nothing; onServiceConnected makes the request instead.
    mLocationService?.requestLocationUpdates()
    locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            // The !! throws if the client delivers a null result; a result without a last location
            // is ignored.
            if (locationResult!!.lastLocation == null) return

            val lat = locationResult.lastLocation.latitude
            val lng = locationResult.lastLocation.longitude
            val latLng = LatLng(lat, lng)
            Log.e("Location", latLng.latitude.toString() + " , " + latLng.longitude)

            currentLatLng = LatLng(latLng.latitude, latLng.longitude)

            // Because the outer test already needs the network provider to be off, the inner `or`
            // is always true once reached. With network off and GPS on the dialog still shows;
            // with network on it never shows, whatever the GPS state.
            if (!locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (!locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER) or
                        !locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps()
                }
            }
            // Only fixes while the ride is started add to the distance driven.
            if (prefs.rideStartedStatus) {
                saveDistanceDriven(latLng.latitude, latLng.longitude)
            }
            if (location != null) {
                latitude = latLng.latitude
                longitude = latLng.longitude
                updateLocation(latLng.latitude, latLng.longitude)
                driverCurrentLatLon = LatLng(latLng.latitude, latLng.longitude)
                // Rebuilt on every fix so that trackDriver's bearing target follows any change to
                // dropLat and dropLon.
                userDropLatLon = LatLng(dropLat!!, dropLon!!)
            }
        }
    }
}

    /**
     * Throws when the view is not created or already destroyed; every view lookup in this class
     * goes through it.
     */
    private fun requireView() = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_on_ride, container, false)
    }

    /**
     * Order matters: init needs the activity and sets up location and the receiver, initControls
     * needs the inflated view, and the map is looked up only while mapFragment is still null, so a
     * recreated view keeps the earlier map fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        checkConnectivity()
        init()
        initControls()
        fireBaseReference()
        if (mapFragment == null)
            startMapSync()
        getDataFromPref()

    }

    /**
     * locationProviderClient, locationCallback and locationRequest must all be set before
     * requestLocationUpdate uses them. Without Play Services the fragment pops itself and requests
     * no fused updates.
     */
    private fun init() {
        fireBaseReference()
        myReceiver = MyReceiver()
        createLocationCallback()
        activity?.let {
            locationProviderClient = LocationServices.getFusedLocationProviderClient(it)
        }
        locationRequest = uiHelper.getLocationRequest()
        val context = activity!!
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!uiHelper.isPlayServicesAvailable(context)) {
            Toast.makeText(
                    context,
                    "Play Services did not installed!",
                    Toast.LENGTH_SHORT
            ).show()
            fragmentManager!!.popBackStack()
        } else {
            requestLocationUpdate()
        }
        // Has an effect only if a response is already held from an earlier pass, because the
        // ongoing-ride call is made later, in onStart.
        onGoingResponse?.let {
            user_id = it.response!!.user_id!!._id!!
        }
    }

    /**
     * Registers locationCallback only when fine-location permission is held and a provider is on;
     * otherwise it returns after asking for the permission, or does nothing. Looper.myLooper()
     * sends callbacks to the calling thread's looper, here the main thread.
     */
    private fun requestLocationUpdate() {
        val context = activity!!

        if (!uiHelper.isHaveLocationPermission(context)) {
            // Request the fine location permission first
            ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            )
            return
        }

        if (!uiHelper.isLocationProviderEnabled(context))
            return

        locationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
        )
    }

    private fun getDataFromPref() {
        driverId = prefs.driverId
    }

    /**
     * Sets isConnected to true only when an active network exists and is connected or connecting.
     */
    private fun checkConnectivity() {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetworkInfo
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Binds the service again without the RIDE_STATE extra, then listens for its location
     * broadcasts; the action string must match the one the service sends. The booking is fetched
     * on every start.
     */
    override fun onStart() {
        super.onStart()
        val context = activity!!
        // Bind to the location update service.
        context.bindService(Intent(context, LocationUpdateService::class.java), mServiceConnection,
                Context.BIND_AUTO_CREATE)
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
                myReceiver!!, IntentFilter("com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast"))
        callOnGoingRideApi()
    }

    /**
     * Unregisters the receiver and unbinds only if a connection was made. Fused updates keep
     * arriving until onDestroyView.
     */
    override fun onStop() {
        val context = activity!!
        LocalBroadcastManager.getInstance(context).unregisterReceiver(myReceiver!!)
        if (mBound) {
            activity!!.unbindService(mServiceConnection)
            mBound = false
        }
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the ongoing-ride status subscription and stops the updates that init requested.
        disposable?.dispose()
        locationProviderClient.removeLocationUpdates(locationCallback)
    }

    private fun startMapSync() {
        mapFragment = childFragmentManager.findFragmentById(R.id.map_fragment_onRide) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
    }

    /**
     * Needs the host to be a BaseActivity. Each call overwrites disposable, so onDestroyView
     * disposes only the most recent subscription.
     */
    fun callOnGoingRideApi() {
        disposable = (context as BaseActivity).apiService.onGoingRideStatusApi(SharedPreferenceUtil.getInstance(requireActivity()).accessToken,
                driverId
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    onGoingRideStatusApiSuccess(response)
                },
                        { throwable ->
                            onGoingRideStatusApiFailure(throwable)
                        })
    }

    private fun onGoingRideStatusApiFailure(throwable: Throwable) {
        val activity = activity
        activity?.let {
            val rootView = requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
            ErrorUtil.handlerGeneralError(activity, rootView, throwable)
        }

    }

    /**
     * Stores the response and saves the drop coordinates and addresses to prefs. Any missing
     * required field throws at a !!, and the catch reports it through ErrorUtil. Rental bookings
     * only switch to the started UI and skip the drop-point parsing.
     */
    fun onGoingRideStatusApiSuccess(response: OnGoingRideApiResponse?) {
        try {
            onGoingResponse = response!!
            val res = response.response
            prefs.dropLocationLat = res!!.drop_latitude.toString()
            prefs.dropLocationLon = res.drop_longitude.toString()
            prefs.pickupAddress = res.pickup_address!!
            prefs.dropAddress = res.drop_address!!
            if (res.type != "rental") {
                val bookingStatus = res.booking_status!!
                // A ride already started on the server gets the started layout after a restart.
                if (bookingStatus == AppConstant.STARTED_RIDE) {
                    (uiAfterStartingRide())
                }
                // Shows a dialog that an outside tap cannot close; tapping its title opens
                // HomeActivity and clears the task. The code below still runs after the dialog
                // appears.
                if (bookingStatus == AppConstant.USER_CANCELLED) {
                    activity?.let {
                        //cancelledAlertDialog
                        val dialogView = LayoutInflater.from(it).inflate(R.layout.cancelled_booking_dialog, requireView().findViewById<DrawerLayout>(R.id.drawer_layout), false)
                        val d = AlertDialog.Builder(it)
                                .setView(dialogView)
                                .show()
                        d.setCanceledOnTouchOutside(false)
                        (d as Dialog).findViewById<TextView>(R.id.titleDialog).setOnClickListener { _ ->
                            it.startActivity(Intent(it, HomeActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        }

                    }
                }
                dropLat = prefs.dropLocationLat.toDouble()
                dropLon = prefs.dropLocationLon.toDouble()
                prefs.bookingId = res.booking_id!!
                user_id = res.user_id!!._id!!
                userDropLatLon = LatLng(dropLat!!, dropLon!!)
                // Always true here, since onGoingResponse was set at the top of the method.
                if (onGoingResponse != null) {
                    requireView().findViewById<TextView>(R.id.userNameTv_onRide).text = res.user_id!!.Name
                    requireView().findViewById<TextView>(R.id.userPhoneTv_onRide).text = res.user_id!!.mobile_number
                    requireView().findViewById<TextView>(R.id.totalFareTv_onRide).text = "${resources.getString(R.string.pkr)} ${res.totalFare}"
                    mobileNumber = res.user_id!!.mobile_number.toString()
                }
            } else {
                uiAfterStartingRide()
            }

        } catch (e: Exception) {
            ErrorUtil.handlerGeneralError(activity, requireView().findViewById<DrawerLayout>(R.id.drawer_layout), e)
        }
    }

    /**
     * Keeps the map for trackDriver and onResponse; the marker is normally still null at this
     * point.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        mCurrLocationMarker?.remove()
    }

    private fun initControls() {
        requireView().findViewById<TextView>(R.id.btn_startRide).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_cancel_onRide).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btn_endRide).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.msgIvOnRide).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.callIvOnRide).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivMenuOnRideToolbar).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Sends the start-ride call once a booking is loaded; otherwise it fetches the booking
            // again and leaves the progress bar showing.
            R.id.btn_startRide -> {
                showProgressBar(true)
                if (onGoingResponse != null) {
                    RetrofitUtil.apiService().onStartRideApi(prefs.accessToken,
                            onGoingResponse!!.response!!.booking_id!!)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ r: StartRideResponse ->
                                onStartRideApiSuccess(r)
                            }, { e: Throwable ->
                                onStartRideApiFailure(e)
                            })
                } else {
                    callOnGoingRideApi()
                }

            }

            // The !! throws if no booking has been loaded yet.
            R.id.btn_endRide -> {
                // Rental rides end through the payment dialog; the others open the invoice screen.
                if (onGoingResponse!!.response!!.type == "rental") {
                    showPaymentConfirmDialog()
                } else {
                    launchInvoiceActivity()
                }
            }
            // The dialog view is inflated without a parent, and an outside tap cannot close the
            // dialog; only "accept" sends the cancellation.
            R.id.btn_cancel_onRide -> {

                //cancelAlertDialog
                val activity = activity!!
                val layoutView = LayoutInflater.from(activity).inflate(R.layout.cancel_booking_dialog_layout, null)
                val d = AlertDialog.Builder(activity)
                        .setView(layoutView)
                        .show()
                d.setCanceledOnTouchOutside(false)

                var rejectButton = layoutView.findViewById<TextView>(R.id.btn_cancellation_reject)
                rejectButton.setOnClickListener {
                    d.dismiss()
                }
                layoutView.findViewById<TextView>(R.id.btn_cancellation_accept).setOnClickListener {
                    //dismiss dialog
                    d.dismiss()
                    //Api to cancel ride from Driver Side
                    cancelRideFromDriverApi()
                }


            }
            // ACTION_DIAL opens the dialer with the number filled in and places no call, so no
            // call permission is needed.
            R.id.callIvOnRide -> {
                if (!mobileNumber.isNullOrBlank()) {
                    var intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + mobileNumber)
                    startActivity(intent)
                }

            }

            R.id.msgIvOnRide -> {

                val activity = activity
                startActivity(Intent(activity, ChatActivity::class.java).putExtra("", user_id))

            }
        }
    }

    /**
     * Tapping the dialog's confirm text closes it and ends the rental ride on the server.
     */
    private fun showPaymentConfirmDialog() {
        val activity = activity
        activity?.let {

            val layoutView = LayoutInflater.from(activity).inflate(R.layout.payment_received_dialog, requireView().findViewById<FrameLayout>(R.id.home_containter), false)
            val d = AlertDialog.Builder(it)
                    .setView(layoutView)
                    .show()
            layoutView.findViewById<TextView>(R.id.paymentDoneTv_popup).setOnClickListener {
                d.dismiss()
                callEndRideRentalApi()
            }

        }

    }

    /**
     * Sends distance in whole kilometers, rounded up: 2350 m gives 2.35, and ceil makes it 3.0.
     * The chat room id from prefs goes with it.
     */
    private fun callEndRideCityApi() {
        showProgressBar(true)
        RetrofitUtil.apiService().onEndRideApi(prefs.accessToken,
                onGoingResponse!!.response!!.booking_id!!,
                ceil(distanceDriven / 1000),prefs.chatRoomId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r: EndRideResponse ->
                    onEndRideResponseSuccess(r)
                }, { e: Throwable ->
                    onEndRideResponseFailure(e)
                })
    }

    private fun onEndRideResponseFailure(throwable: Throwable) {
        showProgressBar(false)
        val activity = activity
        activity?.let {
            val rootView = requireView().findViewById<FrameLayout>(R.id.home_containter)
            ErrorUtil.handlerGeneralError(it, rootView, throwable)
        }

    }

    /**
     * Saves the booking status and id, clears the dialog-shown flag and sets
     * HomeActivity.firebaseNotifStatus before opening the invoice.
     */
    private fun onEndRideResponseSuccess(response: EndRideResponse) {
        showProgressBar(false)
        endRideResponse = response
        prefs.bookingStatus = response.response?.booking_status!!
        prefs.bookingDialogShownStatus = false
        prefs.bookingId = response.response!!.booking_id!!
        HomeActivity.firebaseNotifStatus = true
        launchInvoiceActivity()
    }

    /**
     * The booking fields are read before the activity check, so a missing booking throws even when
     * detached. Clearing rideStartedStatus stops later fixes from adding distance, and
     * mLocationService must be bound. The invoice gets distanceDriven in raw meters, not rounded.
     */
    private fun launchInvoiceActivity() {
        val response = onGoingResponse!!.response
        val pickup_address = response!!.pickup_address
        val drop_address = response.drop_address
        val totalFare = response.totalFare
        val type = response.type
        val bookingId = response.booking_id!!
        val distanceDriven = distanceDriven
        val activity = activity
        activity?.let {
            prefs.rideStartedStatus = false
            mLocationService!!.setRideState(false)
            startActivity(
                    Intent(activity, InvoiceActivity::class.java)
                            .putExtra("rideType", type)
                            .putExtra("bookingId", bookingId)
                            .putExtra("distanceDriven", distanceDriven)
                            .putExtra("pickAdd", pickup_address)
                            .putExtra("dropAdd", drop_address)
                            .putExtra("totalFare", totalFare)
            )
        }
    }

    /**
     * Same as the city end call apart from the endpoint and the response type.
     */
    private fun callEndRideOutCityApi() {
        showProgressBar(true)
        RetrofitUtil.apiService().onEndRideOutcityApi(prefs.accessToken,
                onGoingResponse!!.response!!.booking_id!!,
                ceil(distanceDriven / 1000),prefs.chatRoomId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r: EndRideOutResponse ->
                    onEndRideOutResponseSuccess(r)
                }, { e: Throwable ->
                    onEndRideOutResponseFailure(e)
                })
    }

    private fun onEndRideOutResponseFailure(throwable: Throwable) {
        showProgressBar(false)
        val activity = activity
        activity?.let {
            val rootView = requireView().findViewById<FrameLayout>(R.id.home_containter)
            ErrorUtil.handlerGeneralError(it, rootView, throwable)
        }

    }

    private fun onEndRideOutResponseSuccess(response: EndRideOutResponse) {
        showProgressBar(false)
        endRideOutResponse = response
        prefs.bookingStatus = response.response?.booking_status!!
        prefs.bookingDialogShownStatus = false
        prefs.bookingId = response.response!!.booking_id!!
        HomeActivity.firebaseNotifStatus = true
        launchInvoiceActivity()
    }

    /**
     * Uses prefs.bookingDist rather than distanceDriven, also rounded up to kilometers: "12400"
     * gives 12.4 and then 13.0.
     */
    fun callEndRideRentalApi() {
        showProgressBar(true)
        RetrofitUtil.apiService().onEndRideRentalApi(prefs.accessToken,
                onGoingResponse!!.response!!.booking_id!!,
                ceil(prefs.bookingDist.toDouble() / 1000))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r: EndRideRentalResponse ->
                    onEndRideRentalResponseSuccess(r)
                }, { e: Throwable ->
                    onEndRideRentalResponseFailure(e)
                })
    }

    private fun onEndRideRentalResponseFailure(throwable: Throwable) {
        showProgressBar(false)
        val activity = activity
        activity?.let {
            val rootView = requireView().findViewById<FrameLayout>(R.id.home_containter)
            ErrorUtil.handlerGeneralError(activity, rootView, throwable)
        }

    }

    /**
     * A finished rental goes straight to HomeActivity with a cleared task; no invoice is shown.
     */
    private fun onEndRideRentalResponseSuccess(response: EndRideRentalResponse) {
        showProgressBar(false)
        prefs.bookingStatus = response.response?.booking_status!!
        prefs.bookingDialogShownStatus = false
        prefs.bookingId = response.response!!.booking_id!!
        HomeActivity.firebaseNotifStatus = true
        val activity = activity
        activity?.let {
            startActivity(Intent(
                    activity,
                    HomeActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    /**
     * The catch swallows a missing activity or view, for example when the reply arrives after the
     * view is gone.
     */
    private fun onStartRideApiFailure(throwable: Throwable) {
        try {
            showProgressBar(false)
            val activity = activity!!
            val rootView = requireView().findViewById<FrameLayout>(R.id.bookingDetailsFragment)
            ErrorUtil.handlerGeneralError(activity, rootView, throwable)
        } catch (e: Exception) {
        }
    }

    /**
     * The started UI is shown, distance resets to zero and the flag is set, so only fixes after
     * this point add to distanceDriven.
     */
    private fun onStartRideApiSuccess(response: StartRideResponse) {
        try {

            showProgressBar(false)
            uiAfterStartingRide()
            distanceDriven = 0.0
            prefs.rideStartedStatus = true

        } catch (e: Exception) {
        }
    }

    private fun uiAfterStartingRide() {
        requireView().findViewById<LinearLayout>(R.id.guestInfoLayout_onride).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btn_endRide).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.btn_startRide).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btn_cancel_onRide).visibility = View.GONE
    }

    /**
     * Sends a fixed reason text and the chat room id from prefs.
     */
    private fun cancelRideFromDriverApi() {
        showProgressBar(true)
        RetrofitUtil.apiService().onCancelBooking(prefs.accessToken, onGoingResponse!!.response!!.booking_id!!,
                "As Per User Request",prefs.chatRoomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r: OnCancelBookingResponse ->
                    onCancelBookingResponseSuccess(r)
                }, { e: Throwable ->
                    onCancelBookingResponseFailure(e)
                })
    }

    private fun onCancelBookingResponseFailure(throwable: Throwable) {
        showProgressBar(false)
        val activity = activity!!
        val rootView = requireView().findViewById<FrameLayout>(R.id.home_containter)
        ErrorUtil.handlerGeneralError(activity, rootView, throwable)
    }

    /**
     * Tells the service the ride is over, which needs it bound, then opens HomeActivity with a
     * cleared task.
     */
    private fun onCancelBookingResponseSuccess(response: OnCancelBookingResponse) {
        cancelBookingResponse = response
        showProgressBar(false)
        HomeActivity.firebaseNotifStatus = true
        prefs.bookingDialogShownStatus = false

        //currentStatus of ride for location service
        mLocationService!!.setRideState(false)

        val activity = activity!!
        val intent = Intent(activity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * The parameters are not read: it uses the latitude, longitude and driverCurrentLatLon fields,
     * which MyReceiver sets just before calling.
     */
    private fun trackDriver(latitude: Double, longitude: Double) {

        // The origin and destination go out as "lat,lng" strings, for example "24.86,67.01".
        if (firstTime || polyLineListCurrentToDrop.size == 0) {
            drawPathFromCurrentToDrop(this.latitude.toString() + "," + this.longitude, dropLat.toString() + "," + dropLon)
            firstTime = false
        } else {
            val results = FloatArray(2)
            if (mCurrLocationMarker != null && circle != null) {
                val currentLat = mCurrLocationMarker!!.position.latitude
                val currentLng = mCurrLocationMarker!!.position.longitude
                Location.distanceBetween(currentLat, currentLng, circle!!.center.latitude, circle!!.center.longitude, results)
                // results[0] is the distance in meters from the marker to the circle's centre;
                // past the radius the camera follows the marker and a new 100 m circle is centred
                // on it.
                if (results[0] > circle!!.radius) {
                    val cameraUpdate = CameraUpdateFactory.newLatLng(mCurrLocationMarker!!.position)
                    mMap!!.animateCamera(cameraUpdate)
                    if (circle != null) {
                        circle!!.remove()
                        circle = mMap!!.addCircle(CircleOptions()
                                .center(mCurrLocationMarker!!.position)
                                .radius(100.0)
                                .strokeWidth(0.2f)
                                .strokeColor(Color.TRANSPARENT)
                                .fillColor(Color.TRANSPARENT))
                    }
                }
            }
            if (driverCurrentLatLon != null && userDropLatLon != null && mCurrLocationMarker != null) {
                // The bearing points straight at the drop point, not along the route.
                val bearing = DirectionUtils.bearingBetweenLocations(driverCurrentLatLon!!, userDropLatLon!!)

                rotateMarker(mCurrLocationMarker!!, bearing.toFloat())
            }
            if (driverCurrentLatLon != null) {
                updateMarkerPosition(driverCurrentLatLon!!)
            }
            // Off-route check: if the nearest route vertex is farther than the threshold, a fresh
            // route is requested from the current position.
            if (driverCurrentLatLon != null && userDropLatLon != null) {
                minDistance = getMinDistanceFromCurrentLatLngToLatLngList(driverCurrentLatLon!!, polyLineListCurrentToDrop)
                if (minDistance > MapUtil.MIN_DISTANCE_FOR_DRAW_NEW_PATH) {
                    drawPathFromCurrentToDrop(this.latitude.toString() + "," + this.longitude, dropLat.toString() + "," + dropLon)
                }
            }
        }
    }

    /**
     * Only a missing progress-bar id is tolerated; a missing view still throws inside requireView.
     */
    private fun showProgressBar(show: Boolean) {
        if (requireView().findViewById<ProgressBar>(R.id.pbOnRideFragment) != null) {
            if (show) {
                requireView().findViewById<ProgressBar>(R.id.pbOnRideFragment).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ProgressBar>(R.id.pbOnRideFragment).visibility = View.GONE
            }
        }
    }

    /**
     * The route arrives asynchronously in onResponse; errors from the request go to the empty
     * onFailure, and the try catches only errors raised while building the call.
     */
    private fun drawPathFromCurrentToDrop(origin: String, destination: String) {
        try {
            mapApiService.getMapDirectionJson(origin,
                    destination, "false", "driving",
                    "YOUR_GOOGLE_MAPS_API_KEY")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ r: DirectionResults ->
                        onResponse(r)
                    }, { e: Throwable ->
                        onFailure(e)
                    })
        } catch (e: Exception) {
            ErrorUtil.handlerGeneralError(activity!!, requireView().findViewById<FrameLayout>(R.id.home_containter), e)
        }
    }

    /**
     * The map is cleared of every marker, circle and polyline, so the car and drop markers and the
     * route are added again below. Any exception, including the !! checks, is swallowed, which
     * leaves the map as far as it was drawn.
     */
    private fun onResponse(response: DirectionResults) {
        try {
            val listMarkers = ArrayList<Marker>()
            polyLineListCurrentToDrop.clear()
            mMap!!.clear()
            val routeCount = response.routes!!.size
            for (i in 0 until routeCount) {
                val route = response.routes[i]
                val overviewPolyline = route.overview_polyline!!
                val encodedPoints = overviewPolyline.points
                val decodePoly = RouteDecode.decodePoly(encodedPoints)
                totalPolyLine.addAll(decodePoly)


                val legs = response.routes[i].legs
                for (j in legs!!.indices) {
                    // In the Directions response a leg's duration value is in seconds.
                    arrivalTime = arrivalTime!! + legs[j].duration!!.value!!

                }


            }
            // After this assignment both fields point to the same list, so the clear at the top of
            // the next response also empties totalPolyLine and routes do not pile up.
            polyLineListCurrentToDrop = totalPolyLine

            val activity = activity!!
            if (response.routes.isEmpty()) {
                Toast.makeText(activity, response.status, Toast.LENGTH_LONG).show()
            }
            polylineOptions = PolylineOptions()
            polylineOptions!!.color(ContextCompat.getColor(activity, R.color.sky_blue))
            polylineOptions!!.width(8f)
            polylineOptions!!.startCap(SquareCap())
            polylineOptions!!.endCap(SquareCap())
            polylineOptions!!.jointType(JointType.ROUND)
            polylineOptions!!.addAll(totalPolyLine)


            //current location
            if (driverCurrentLatLon!!.latitude != 0.0 && driverCurrentLatLon!!.longitude != 0.0) {
                val carMarkerOptions = MarkerOptions().position(driverCurrentLatLon!!)
                carMarkerOptions
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon))
                        .anchor(0.5f, 0.5f)
                        .title(activity.getString(R.string.current_location))

                mCurrLocationMarker = mMap!!.addMarker(carMarkerOptions)
            }
            listMarkers.add(mCurrLocationMarker!!)


            // The drop marker follows the same rule; without a drop point the !! below depends on
            // a marker from an earlier response.
            if (userDropLatLon!!.latitude != 0.0 && userDropLatLon!!.longitude != 0.0) {
                //   User drop  location
                val dropMarkerOptions = MarkerOptions().position(userDropLatLon!!)
                dropMarkerOptions
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickuploction_icon))
                        .anchor(0.5f, 0.5f)
                        .title(activity.getString(R.string.drop_location))
                markerDestination = mMap!!.addMarker(dropMarkerOptions)
            }
            markerDestination!!.showInfoWindow()
            listMarkers.add(markerDestination!!)
            mMap!!.addPolyline(polylineOptions)

            mMap!!.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 1000, null)
            val builder = LatLngBounds.Builder()
            for (m in listMarkers) {
                builder.include(m.position)
            }
            val bounds = builder.build()
            // Fits both markers with a 200 px margin inside the map padding set on the next line.
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, 200)
            mMap!!.setPadding(50, 100, 50, 200)
            mMap!!.animateCamera(cu)

            // Shows the first leg's duration text from the first route.
            requireView().findViewById<TextView>(R.id.arrivalTimeOfDestinationTv_onride).text = response.routes[0].legs!![0].duration!!.text
        } catch (e: Exception) {
        }
    }

    private fun onFailure(t: Throwable?) {}
    /**
     * Collections.min throws on an empty list; getMinDistanceFromCurrentLatLngToLatLngList catches
     * that and returns 0f.
     */
    private fun minIndex(list: ArrayList<Float>?): Int {
        return if (list != null) list.indexOf(Collections.min(list)) else 0
    }

    /**
     * A linear scan that measures to each vertex, not to the segments between them: vertices 40 m
     * and 120 m away give 40. An empty list gives 0f, which never triggers a redraw.
     */
    private fun getMinDistanceFromCurrentLatLngToLatLngList(currentLatLng: LatLng, latLngList: List<LatLng>): Float {
        try {
            val distanceList = ArrayList<Float>()
            for (latLng in latLngList) {
                val location = convertLatLngToLocation(latLng)
                distanceList.add(convertLatLngToLocation(currentLatLng).distanceTo(location))
            }
            return distanceList[minIndex(distanceList)]
        } catch (e: Exception) {
            return 0.0f
        }

    }

    /**
     * The provider name is only a label; the coordinates are all distanceTo needs.
     */
    private fun convertLatLngToLocation(latLng: LatLng): Location {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        return location
    }

    /*Rotate marker towards the given bearing*/
    private fun rotateMarker(marker: Marker, toRotation: Float) {
        if (!isMarkerRotating) {
            val handler = Handler()
            val start = SystemClock.uptimeMillis()
            val startRotation = marker.rotation
            val duration: Long = 1000

            val anim = ObjectAnimator.ofFloat(startRotation, toRotation).setDuration(duration)
            anim.addUpdateListener { animation ->
                marker.rotation = animation.animatedValue as Float
            }
            anim.start()

            val interpolator = LinearInterpolator()

            handler.post(object : Runnable {
                override fun run() {
                    isMarkerRotating = true

                    val elapsed = SystemClock.uptimeMillis() - start
                    val t = interpolator.getInterpolation(elapsed.toFloat() / duration)

                    var rot = t * toRotation + (1 - t) * startRotation

                    if (-rot > 180) {

                        rot /= 2

                    }
                    marker.setRotation(rot)

                    if (t < 0.75) {
                        handler.postDelayed(this, 16)
                    } else {
                        isMarkerRotating = false
                    }
                }
            })
        }
    }

    /**
     * The first call adds a marker with the pickup icon; later calls slide the existing marker
     * along a spherical path.
     */
    private fun updateMarkerPosition(newLatLng: LatLng) {
        if (mCurrLocationMarker == null) {
            if (initialMarker != null) initialMarker!!.remove()
            val options = MarkerOptions().position(newLatLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickuploction_icon))
            mCurrLocationMarker = mMap!!.addMarker(options)
        } else {
            MarkerAnimation.animateMarkerToICS(mCurrLocationMarker!!, newLatLng, LatLngInterpolator.Spherical())
        }
    }

    /**
     * True when the last fix is within 300 m of the drop point.
     */
    private fun distanceFromUser(): Boolean { //within 300 meters
        var results = FloatArray(1)

        Location.distanceBetween(latitude, longitude, dropLat!!, dropLon!!, results)
        return results[0] < 300
    }

    /**
     * The first fix after a zero old point only sets the old point, so it adds 0 m; each later fix
     * adds its straight-line distance from the previous one. A real coordinate of exactly 0.0 is
     * taken as "no previous fix".
     */
    private fun saveDistanceDriven(newLat: Double, newLon: Double) {
        if (oldLat == 0.0 || oldLon == 0.0) {
            oldLat = newLat
            oldLon = newLon
        }

        val distance = calculateDistance(oldLat, oldLon, newLat, newLon)

        oldLat = newLat
        oldLon = newLon


        distanceDriven += distance
        Log.e("rideDriven", distanceDriven.toString())
    }

    /**
     * Returns the distance in meters, which Location.distanceBetween computes on the WGS84
     * ellipsoid.
     */
    fun calculateDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, results)
        return results[0]
    }

    /**
     * Builds a new dialog on every call that the back key cannot close. "Yes" opens the location
     * settings through the activity, so the result with AppConstant.GPS_REQUEST goes to the
     * activity, not to this fragment.
     */
    private fun buildAlertMessageNoGps() {
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton(
                        "Yes"
                ) { dialog, id ->
                    this@OnRideFragment.activity!!.startActivityForResult(
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), AppConstant.GPS_REQUEST)
                }
                .setNegativeButton("No", NoGpsDialogClickListener)
        val alert = builder.create()
        alert.show()

    }

    private fun fireBaseReference() {
        // Every updateLocation write goes under this node, keyed by driverId.
        ref = FirebaseDatabase.getInstance().getReference("Drivers")
    }

    /**
     * setValue replaces the driver's whole child with the id, the coordinates and the service
     * status from prefs on each fix.
     */
    private fun updateLocation(lat: Double, lng: Double) {
        if (!driverId.isBlank()) {
            val location = HashMap<String, Any>()

            location["id"] = driverId
            location["currentLat"] = lat
            location["currentLong"] = lng
            location["service_status"] = prefs.service_status
            ref!!.child(driverId).setValue(location)
        }
        LogUtils.log(driverId)

    }


    //-----------BroadcastReceiver for update location----------------------------
    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val location = intent.getParcelableExtra<Location>("com.google.android.gms.location.sample.locationupdatesforegroundservice.location")
            if (location != null) {
                updateLocation(location.getLatitude(), location.getLongitude())

                latitude = location.getLatitude()
                longitude = location.getLongitude()
                // driverCurrentLatLon and userDropLatLon must be set before trackDriver, which
                // reads them for the bearing, marker and off-route checks.
                driverCurrentLatLon = LatLng(location.getLatitude(), location.getLongitude())
                userDropLatLon = LatLng(dropLat!!, dropLon!!)
                trackDriver(location.getLatitude(), location.getLongitude())

                currentLatLng = LatLng(latitude, longitude)


                // The same provider check as in the fused callback: the dialog shows whenever the
                // network provider is off.
                if (locationManager != null) {
                    if (!locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        if (!locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER) or
                                !locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            buildAlertMessageNoGps()
                        }
                    }
                }


                // Only fixes while the ride is started add to distanceDriven.
                if (prefs.rideStartedStatus) {
                    saveDistanceDriven(latitude, longitude)
                }
            }
        }
    }
}
