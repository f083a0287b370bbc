/*
 * Robolectric tests for OnRideFragment shown inside HomeActivity. arrived puts a ride in prefs,
 * marks it arrived on the backend for every type but rental, starts Home and waits for the ride
 * screen; fix then delivers a location two seconds on. The tests start, drive and end a ride into
 * the invoice, check distance summing and route redraws, and call and message the rider. They also
 * cancel, end a rental through the payment dialog and show the backend's reason when starting
 * fails. The home field is set by arrived and must be set before ride or text are used.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.DROP_LAT
import com.brisalin.paki.pakitaxidriver.TestSupport.PICK_LAT
import com.brisalin.paki.pakitaxidriver.TestSupport.PICK_LON
import com.brisalin.paki.pakitaxidriver.TestSupport.booking
import com.brisalin.paki.pakitaxidriver.TestSupport.shown
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.ChatActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.InvoiceActivity
import com.brisalin.paki.pakitaxidriver.ui.fragment.OnRideFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J12: the ride screen; and the rules it rests on (distance from fixes, route redraw, end by type, errors). */
@RunWith(RobolectricTestRunner::class)
class OnRideTest {
    private lateinit var home: HomeActivity
    /**
     * Reads the fragment Home currently shows; the cast fails if another screen is up.
     */
    private val ride get() = shown(home) as OnRideFragment
    private fun text(id: Int) = ride.view!!.findViewById<TextView>(id)

    /** Arrived (status 5; rental: accepted): Home shows the ride screen, which loads the booking. */
    private fun arrived(type: String = "city"): TestSupport.Ride {
        val r = TestSupport.rideInPrefs(type)
        // A rental skips the arrived step and keeps its accepted status; any other type is marked
        // arrived on the backend and as status 5 in prefs.
        if (type != "rental") {
            TestSupport.driverCall("rides/driverarrived", mapOf("booking_id" to r.bookingId))
            TestSupport.prefs().bookingStatus = 5
        }
        home = TestSupport.startHome { shown(it) is OnRideFragment }
        // The rider name appears once the booking has loaded; a rental is not awaited this way.
        if (type != "rental") waitUntil("booking") { text(R.id.userNameTv_onRide).text.toString() == "Asha Rider" }
        return r
    }

    /** The next fix, 2 s on (the location request's interval). */
    private fun fix(lat: Double) {
        // Two seconds first, so the request's interval has passed, then the fix at PICK_LON, then
        // the pending callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestSupport.locationFix(lat, PICK_LON)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startDriveAndEndOpensInvoice() {
        val r = arrived()
        text(R.id.btn_startRide).performClick()
        waitUntil("started") { text(R.id.btn_endRide).visibility == View.VISIBLE }
        // Starting makes the backend's booking status 6.
        assertEquals(6, booking(r.bookingId).getInt("booking_status"))
        fix(PICK_LAT)
        // The route to the drop, decoded from the Directions answer, starts at the driver's fix.
        val map = TestSupport.map(ride, R.id.map_fragment_onRide)
        waitUntil("route to drop") { map.polylines.isNotEmpty() }
        // The latitudes must match within 1e-5 degrees, about a metre.
        assertEquals(PICK_LAT, map.polylines.last().points.first().latitude, 1e-5)
        assertEquals(DROP_LAT, map.polylines.last().points.last().latitude, 1e-5)
        fix(PICK_LAT + 0.001)
        text(R.id.btn_endRide).performClick()
        val invoice = shadowOf(home).nextStartedActivity
        assertEquals(InvoiceActivity::class.java.name, invoice.component!!.className)
        assertEquals("city", invoice.getStringExtra("rideType"))
        // The second fix is 0.001 degrees of latitude north of the first, about 111.2 m, which
        // reaches the invoice as distanceDriven in metres.
        assertEquals(111.2, invoice.getDoubleExtra("distanceDriven", 0.0), 1.0)
    }

    @Test
    fun distanceAddsUpFixesAndOffRouteRedrawsRoute() {
        arrived()
        text(R.id.btn_startRide).performClick()
        waitUntil("started") { text(R.id.btn_endRide).visibility == View.VISIBLE }
        val map = TestSupport.map(ride, R.id.map_fragment_onRide)
        fix(PICK_LAT) // the first fix counts nothing
        waitUntil("route") { map.polylines.isNotEmpty() }
        val firstRoute = map.polylines.last()
        fix(PICK_LAT + 0.0003) // 33 m: still on the route, no new one asked for
        // Waits 1.5 s of wall time, so any new route request would have answered, before checking
        // that the polyline is unchanged.
        val end = System.currentTimeMillis() + 1500
        waitUntil("a while") { System.currentTimeMillis() > end }
        assertEquals(firstRoute, map.polylines.last())
        fix(PICK_LAT + 0.005) // 523 m further: off the route, a new one from here
        waitUntil("new route") { map.polylines.last().points.first().latitude > PICK_LAT + 0.004 }
        // The steps add up: 0.0003 degrees (33 m) plus 0.0047 degrees (523 m) is about 556 m from
        // the start, within 2 m.
        assertEquals(556.0, ride.distanceDriven, 2.0)
        // Once the ride screen is gone, fixes no longer reach it.
        val gone = ride
        // commitNow removes the fragment at once, so the next fix arrives with no ride screen.
        home.supportFragmentManager.beginTransaction().remove(gone).commitNow()
        fix(PICK_LAT + 0.01)
        // Still 556: a fix 0.005 degrees further would have added about 556 m if it had been
        // counted.
        assertEquals(556.0, gone.distanceDriven, 2.0)
    }

    @Test
    fun callAndMessageReachTheRider() {
        val r = arrived()
        ride.view!!.findViewById<View>(R.id.callIvOnRide).performClick()
        val dial = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Calling opens the dialer with the rider's mobile number and does not place the call.
        assertEquals("tel:${r.riderMobile}", dial.data.toString())
        ride.view!!.findViewById<View>(R.id.msgIvOnRide).performClick()
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat screen is given the user id stored in prefs.
        assertEquals(TestSupport.prefs().userId, chat.getStringExtra(""))
    }

    @Test
    fun cancelEndsBookingAndGoesHome() {
        val r = arrived()
        text(R.id.btn_cancel_onRide).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.btn_cancellation_accept)!!.performClick()
        waitUntil("home again") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Cancelling leaves the booking at status 3 and returns to Home.
        assertEquals(3, booking(r.bookingId).getInt("booking_status"))
    }

    @Test
    fun rentalEndsThroughPaymentDialog() {
        val r = arrived("rental")
        waitUntil("started layout") { text(R.id.btn_endRide).visibility == View.VISIBLE }
        text(R.id.btn_endRide).performClick()
        // A rental opens no invoice; it ends through the payment dialog instead.
        assertNull(shadowOf(home).nextStartedActivity) // no invoice over the payment dialog
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.paymentDoneTv_popup).performClick()
        waitUntil("ended") { booking(r.bookingId).getInt("booking_status") == 7 }
        // Takes started intents one by one until Home is found; the sequence ends when none is
        // left, so earlier intents cannot hide it.
        waitUntil("home again") { generateSequence { shadowOf(home).nextStartedActivity }.any { it.component!!.className == HomeActivity::class.java.name } }
        assertEquals(7, TestSupport.prefs().bookingStatus)
    }

    @Test
    fun startingACancelledRideShowsTheReason() {
        val r = arrived()
        // The rider cancels on the backend while the screen still shows start.
        TestSupport.backend("rider/cancel", mapOf("booking_id" to r.bookingId))
        text(R.id.btn_startRide).performClick()
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cannot start the ride: booking status is 2", ShadowToast.getTextOfLatestToast())
        // The start button stays visible, so the screen does not move on to a started ride.
        assertEquals(View.VISIBLE, text(R.id.btn_startRide).visibility)
    }
}
