/*
 * Shows the booking the driver has accepted and lets the driver mark arrival or cancel. When the
 * activity is created, it fills the views from prefs, registers with HomeActivity for tracking
 * callbacks and asks for the map. On each start it fetches the ongoing ride, stores it in prefs,
 * refreshes the views and redraws the route. Arrival swaps in OnRideFragment, and cancelling
 * restarts HomeActivity. Failures of the fetch and of both actions go to onApiFailure, which
 * reacts only while the view exists.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.listener.TrackingCallbacks
import com.brisalin.paki.pakitaxidriver.model.TrackDriver
import com.brisalin.paki.pakitaxidriver.response.DriverArrivedResponse
import com.brisalin.paki.pakitaxidriver.response.OnCancelBookingResponse
import com.brisalin.paki.pakitaxidriver.response.OnGoingRideApiResponse
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The accepted booking (status 4): the rider, the addresses and the way to the pickup point.
 */
class BookingDetailFragment : Fragment(), OnMapReadyCallback, View.OnClickListener, TrackingCallbacks {

    /**
     * Null until onMapReady, so trackDriverCallback draws nothing before then.
     */
    private var mMap: GoogleMap? = null
    /**
     * Holds only the ongoing-ride fetch, so it can be disposed with the view; the arrival and
     * cancel requests are not stored here.
     */
    private var disposable: Disposable? = null

    val prefs: SharedPreferenceUtil by lazy {
        // context!! throws if prefs is first read while the fragment is detached; the first read
        // here is in onActivityCreated, when it is attached.
        SharedPreferenceUtil.getInstance(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_booking_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views are filled from prefs first, so an earlier stored booking shows until the
        // fetch in onStart replaces it.
        initControls()
        showBooking()
        (activity as HomeActivity).setCustomObjectListener(this)
        (childFragmentManager.findFragmentById(R.id.map_fragment_bookingDetail) as SupportMapFragment).getMapAsync(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen fetches the booking again.
        callOnGoingRideApi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing keeps a late fetch response from reaching showBooking after the views are
        // gone.
        disposable?.dispose()
    }

    private fun initControls() {
        view!!.findViewById<TextView>(R.id.btn_arrived_bookingDetail).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_cancel_bookingDetail).setOnClickListener(this)
    }

    /**
     * Each call builds a new TrackDriver, which draws the route from the stored driver position to
     * the stored pickup point. The map may turn ready after this fragment has been replaced.
     */
    override fun trackDriverCallback() {
        // Returns without drawing when the fragment has no activity, such as when a callback
        // arrives after detaching.
        val activity = activity ?: return
        mMap?.let {
            TrackDriver(activity, activity, null, it)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Draws as soon as the map is ready, using whatever booking prefs already hold.
        trackDriverCallback()
    }

    fun callOnGoingRideApi() {
        disposable = RetrofitUtil.apiService().onGoingRideStatusApi(prefs.accessToken, prefs.driverId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    onGoingRideStatusApiSuccess(response)
                }, { throwable ->
                    onApiFailure(throwable)
                })
    }

    /**
     * Stores the booking in prefs, where the screen, TrackDriver and the ride screen read it.
     */
    private fun onGoingRideStatusApiSuccess(response: OnGoingRideApiResponse) {
        try {
            // A missing field throws inside the try. The fields written before it stay stored, the
            // rest keep their old values, and an error toast shows.
            val res = response.response!!
            prefs.bookingId = res.booking_id!!
            prefs.pickupAddress = res.pickup_address!!
            prefs.dropAddress = res.drop_address!!
            // Coordinates go into prefs as text, the form in which prefs hold every coordinate.
            prefs.userPickupLat = res.pickup_latitude.toString()
            prefs.userPickupLon = res.pickup_longitude.toString()
            prefs.dropLocationLat = res.drop_latitude.toString()
            prefs.dropLocationLon = res.drop_longitude.toString()
            prefs.userId = res.user_id!!._id!!
            prefs.userName = res.user_id!!.Name!!
            prefs.userMobileNumber = res.user_id!!.mobile_number!!
            // The views are refreshed and the route redrawn only after every field has been
            // stored.
            showBooking()
            trackDriverCallback()
        } catch (e: Exception) {
            // ErrorUtil shows its general server error text for an exception of this kind.
            ErrorUtil.handlerGeneralError(activity, view, e)
        }
    }

    private fun showBooking() {
        view!!.findViewById<TextView>(R.id.userNameTv_bookingDetail).text = prefs.userName
        view!!.findViewById<TextView>(R.id.userPhoneTv_bookingDetail).text = prefs.userMobileNumber
        view!!.findViewById<TextView>(R.id.pickupAddressTv_bookingDetail).text = prefs.pickupAddress
        view!!.findViewById<TextView>(R.id.dropAddressTv_bookingDetail).text = prefs.dropAddress
        // A blank image URL leaves the image the layout already shows; Picasso is not asked to
        // load anything.
        if (!prefs.userImage.isBlank()) {
            Picasso.get().load(prefs.userImage).placeholder(R.mipmap.profile_placeholder)
                    .error(R.mipmap.profile_placeholder)
                    .into(view!!.findViewById<ImageView>(R.id.userIv_bookingDetail))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_arrived_bookingDetail -> {
                // The bar stays visible until onDriverArrivedSuccess or onApiFailure hides it.
                showProgressBar(true)
                RetrofitUtil.apiService().onDriverArrived(prefs.accessToken, prefs.bookingId)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ r: DriverArrivedResponse ->
                            onDriverArrivedSuccess(r)
                        }, { e: Throwable ->
                            onApiFailure(e)
                        })
            }
            R.id.btn_cancel_bookingDetail -> {
                val activity = activity!!
                val layoutView = LayoutInflater.from(activity).inflate(R.layout.cancel_booking_dialog_layout, null)
                // show() builds the dialog, displays it and returns it, so the listeners below are
                // attached once it is on screen.
                val d = AlertDialog.Builder(activity)
                        .setView(layoutView)
                        .show()
                // Only the dialog's buttons or the back key close it; a tap outside does nothing.
                d.setCanceledOnTouchOutside(false)
                layoutView.findViewById<TextView>(R.id.btn_cancellation_reject).setOnClickListener(DismissDialogClickListener(d))
                layoutView.findViewById<TextView>(R.id.btn_cancellation_accept).setOnClickListener {
                    d.dismiss()
                    cancelRideFromDriverApi()
                }
            }
        }
    }

    /**
     * The driver is at the pickup point: the ride screen takes this one's place, as HomeActivity
     * shows it for status 5.
     */
    private fun onDriverArrivedSuccess(response: DriverArrivedResponse) {
        showProgressBar(false)
        prefs.bookingStatus = AppConstant.DRIVER_ARRIVED
        // The ride screen starts in its not-yet-started state, because arrival comes before the
        // ride begins.
        prefs.rideStartedStatus = false
        activity!!.supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.include_home_layout, OnRideFragment())
                .commit()
    }

    private fun cancelRideFromDriverApi() {
        showProgressBar(true)
        // The reason text is fixed; the chat room id from prefs is sent along with the booking id.
        RetrofitUtil.apiService().onCancelBooking(prefs.accessToken, prefs.bookingId,
                "As Per User Request", prefs.chatRoomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r: OnCancelBookingResponse ->
                    onCancelBookingResponseSuccess(r)
                }, { e: Throwable ->
                    onApiFailure(e)
                })
    }

    /**
     * Restarts HomeActivity on a fresh task, back in its idle state.
     */
    private fun onCancelBookingResponseSuccess(response: OnCancelBookingResponse) {
        showProgressBar(false)
        // A static field on HomeActivity, so the value stays set through the restart below for as
        // long as the process lives.
        HomeActivity.firebaseNotifStatus = true
        prefs.bookingDialogShownStatus = false
        // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, including
        // this fragment's host, before the new HomeActivity starts.
        startActivity(Intent(activity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun onApiFailure(throwable: Throwable) {
        // With no view the failure is ignored: neither the progress bar nor the toast is touched.
        view?.let {
            showProgressBar(false)
            ErrorUtil.handlerGeneralError(activity, it, throwable)
        }
    }

    private fun showProgressBar(show: Boolean) {
        view!!.findViewById<ProgressBar>(R.id.pbBookingDetail).visibility =
                if (show) View.VISIBLE else View.GONE
    }
}
