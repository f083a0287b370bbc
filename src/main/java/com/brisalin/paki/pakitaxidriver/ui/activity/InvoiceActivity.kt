/*
 * Shows the fare invoice for the booking id stored in preferences and lets the driver confirm cash
 * collection, which ends the ride on the server. onCreate reads the ride type and distance from
 * the intent, wires the two click targets, then requests invoice details. The success path fills
 * the fare views from the response. The confirm dialog picks the city or out-of-city end-ride call
 * by rideType. Both success handlers write the returned booking status, reset booking flags in
 * prefs and restart HomeActivity as a fresh task. Every request shows the progress bar, and both
 * of its callbacks hide it on the main thread.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.EndRideOutResponse
import com.brisalin.paki.pakitaxidriver.response.EndRideResponse
import com.brisalin.paki.pakitaxidriver.response.InvoiceResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_invoice.*
import kotlin.math.ceil

class InvoiceActivity : BaseActivity(), View.OnClickListener {
    private var pickAdd: String = ""
    private var dropAdd: String = ""
    private var invoiceResponse: InvoiceResponse.Response? = null
    private var distanceDriven: Double = 0.0
    private var totalFare: Int = 0
    private var fareTrip: Int = 0
    private var riderDiscount: Int = 0
    private var bookingId: String = ""

    /**
     * Stays empty when the intent has no "rideType" extra; the confirm button then only closes the
     * dialog.
     */
    var rideType: String = ""
    /**
     * Lazy, so getInstance gets the activity on first use in init rather than during construction,
     * before the activity has a base context.
     */
    val prefs: SharedPreferenceUtil by lazy {
        SharedPreferenceUtil.getInstance(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        // Must run before any click can reach the end-ride calls, since those read the bookingId
        // and distanceDriven set here.
        init(savedInstanceState)
        initControl()
        hitInvoiceDetailsApi()
    }

    override fun init(savedInstanceState: Bundle?) {
        if (intent.hasExtra("rideType")) {
            rideType = intent.getStringExtra("rideType")
        }
        // The ride screen passes metres; the end-ride calls take whole kilometres, as its own do.
        distanceDriven = ceil(intent.getDoubleExtra("distanceDriven", 0.0) / 1000)

        // Read once here for the end-ride calls, while the invoice request reads the booking id
        // from prefs again.
        bookingId = prefs.getBookingId()

    }

    private fun hitInvoiceDetailsApi() {
        // With a blank booking id no request is made, the progress bar never shows and the views
        // keep their layout defaults.
        if (!prefs.getBookingId().isBlank()) {
            showProgressBar(true)
            RetrofitUtil.apiService().invoiceDetails(prefs.getAccessToken(), prefs.getBookingId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { response ->
                        onInvoiceDetailSuccess(response)
                    },
                    { error ->
                        onInvoiceDetailFailure(error)
                    })
        }
    }

    private fun onInvoiceDetailFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, home_containter, throwable!!)
    }

    private fun onInvoiceDetailSuccess(response: InvoiceResponse?) {
        showProgressBar(false)
        // A null response, or a null field read in initUI, throws and is caught here: the screen
        // keeps its layout defaults and the error is shown.
        try {
            // Stored before initUI, which reads every amount through this field.
            invoiceResponse = response!!.response
            initUI()
        } catch (e: Exception) {
            ErrorUtil.handlerGeneralError(this, home_containter, e)
        }
    }

    private fun initUI() {
        // Addresses come from prefs, not from the invoice response; only the amounts and distance
        // come from the server.
        invoicePickupTv.text = prefs.getPickupAddress()
        invoiceDropTv.text = prefs.getDropAddress()
        // Views are filled in order, so if a later field is null the views above already show new
        // text when the exception reaches onInvoiceDetailSuccess. totalFare feeds both this view
        // and totalValueTv.
        invoiceTotalFare.text="${invoiceResponse!!.totalFare!!}"
        tripFareValueTv.text=invoiceResponse!!.fareTrip!!.toString()
        totalValueTv.text=invoiceResponse!!.totalFare!!.toString()
        invoiceDistance.text=invoiceResponse!!.totalDistance!!.toString()
    }

    override fun initControl() {
        iv_back_from_fairDetails.setOnClickListener(this)
        revenueCashCollectTv.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            R.id.iv_back_from_fairDetails -> {
                onBackPressed()
            }
            R.id.revenueCashCollectTv -> {
                showPaymentConfirmDialog()
            }
        }
    }

    private fun showPaymentConfirmDialog() {
        // Passing the container with attachToRoot false gives the view layout params without
        // adding it there; the dialog holds the view instead.
        val paymentDialogView = LayoutInflater.from(this)
            .inflate(R.layout.payment_received_dialog, home_containter, false)
        // show() returns the dialog, which the button listener below needs for dismiss().
        val paymentDialog = AlertDialog.Builder(this).setView(paymentDialogView).show()
        val paymentDoneTV = paymentDialogView.findViewById<TextView>(R.id.paymentDoneTv_popup)
        paymentDoneTV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Dismissed before the request starts, so the progress bar is visible while the
                // end-ride call runs.
                paymentDialog.dismiss()
                if (!rideType.isBlank()) {
                    // instant rides are ended through the city endpoint
                    when (rideType) {
                        "instant" -> {
                            callEndRideCityApi()
                        }
                        "city" -> {
                            callEndRideCityApi()
                        }
                        "outgoing" -> {
                            // Any rideType other than the three listed matches no branch, so the
                            // tap only dismisses the dialog.
                            callEndRideOutCityApi()
                        }
                    }
                }
            }
        })


    }


    private fun showProgressBar(status: Boolean) {
        invoicePb.visibility = if (status) View.VISIBLE else View.GONE
    }

    private fun callEndRideCityApi() {
        showProgressBar(true)
        // Both end-ride endpoints take the same four arguments: token, the booking id read in
        // init, the whole-kilometre distance and the chat room id from prefs.
        RetrofitUtil.apiService().onEndRideApi(
            prefs.getAccessToken(), bookingId, distanceDriven, prefs.getChatRoomId()
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { response ->
                onEndRideResponseSuccess(response)
            },
            { error -> onEndRideResponseFailure(error) })
    }

    private fun onEndRideResponseFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, home_containter, throwable!!)
    }

    private fun onEndRideResponseSuccess(response: EndRideResponse?) {
        showProgressBar(false)
        // A null response or booking_status throws here; RxJava's lambda subscriber passes that to
        // the error callback, so onEndRideResponseFailure shows it and the app stays on this
        // screen.
        prefs.setBookingStatus(response!!.response?.booking_status!!)
        prefs.setBookingDialogShownStatus(false)
        // Set before HomeActivity is started, so the flag is already in place when it opens.
        HomeActivity.firebaseNotifStatus = true
        prefs.setBookingAcceptedStatus(false)
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes this activity and the rest of the back stack, so Back
        // from home cannot return to the invoice.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun callEndRideOutCityApi() {
        showProgressBar(true)
        RetrofitUtil.apiService().onEndRideOutcityApi(
            prefs.getAccessToken(), bookingId, distanceDriven, prefs.getChatRoomId()
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                onEndRideOutResponseSuccess(response)
            }, { error -> onEndRideOutResponseFailure(error) })
    }

    private fun onEndRideOutResponseFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, home_containter, throwable!!)
    }

    /**
     * Same steps as onEndRideResponseSuccess, for the out-of-city response type.
     */
    private fun onEndRideOutResponseSuccess(response: EndRideOutResponse?) {
        showProgressBar(false)
        prefs.setBookingStatus(response!!.response?.booking_status!!)
        prefs.setBookingDialogShownStatus(false)
        HomeActivity.firebaseNotifStatus = true
        prefs.setBookingAcceptedStatus(false)
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

}
