/*
 * Robolectric tests of the booking details screen shown once a ride is accepted. Each test seeds a
 * city ride into prefs, starts Home and waits until BookingDetailFragment is shown; one checks the
 * rider fields, the route drawn on the map and the arrived step, the other the cancel path, both
 * judged by the server's booking status.
 */
package com.brisalin.paki.pakitaxidriver

import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.PICK_LAT
import com.brisalin.paki.pakitaxidriver.TestSupport.PICK_LON
import com.brisalin.paki.pakitaxidriver.TestSupport.DRIVER_LAT
import com.brisalin.paki.pakitaxidriver.TestSupport.DRIVER_LON
import com.brisalin.paki.pakitaxidriver.TestSupport.booking
import com.brisalin.paki.pakitaxidriver.TestSupport.shown
import com.brisalin.paki.pakitaxidriver.TestSupport.startHome
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.fragment.BookingDetailFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.OnRideFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J11: the accepted booking, its route to the pickup, arrived and cancel. */
@RunWith(RobolectricTestRunner::class)
class BookingDetailTest {
    @Test
    fun showsRiderAndRouteThenArrivedOpensRide() {
        // The returned ride holds the bookingId and riderMobile that the screen and the server are
        // checked against.
        val ride = TestSupport.rideInPrefs("city")
        val home = startHome { shown(it) is BookingDetailFragment }
        val view = shown(home)!!.view!!
        assertEquals("Asha Rider", view.findViewById<TextView>(R.id.userNameTv_bookingDetail).text.toString())
        assertEquals(ride.riderMobile, view.findViewById<TextView>(R.id.userPhoneTv_bookingDetail).text.toString())
        assertEquals("Pickup Street 1", view.findViewById<TextView>(R.id.pickupAddressTv_bookingDetail).text.toString())
        assertEquals("Drop Avenue 9", view.findViewById<TextView>(R.id.dropAddressTv_bookingDetail).text.toString())
        // The route from the driver to the pickup, decoded from the Directions answer's polyline.
        val map = TestSupport.map(shown(home)!!, R.id.map_fragment_bookingDetail)
        // The route arrives from a network call, so the map's polylines are polled, not read at
        // once.
        waitUntil("route") { map.polylines.isNotEmpty() }
        // The last polyline is used in case several are drawn; its first point must be the
        // driver's fix and its last the pickup, within 1e-5 degrees.
        val points = map.polylines.last().points
        assertEquals(DRIVER_LAT, points.first().latitude, 1e-5); assertEquals(DRIVER_LON, points.first().longitude, 1e-5)
        assertEquals(PICK_LAT, points.last().latitude, 1e-5); assertEquals(PICK_LON, points.last().longitude, 1e-5)

        // Arrived must move both the server booking and local prefs to status 5 and switch Home to
        // the ride screen.
        view.findViewById<TextView>(R.id.btn_arrived_bookingDetail).performClick()
        waitUntil("ride screen") { shown(home) is OnRideFragment }
        assertEquals(5, booking(ride.bookingId).getInt("booking_status"))
        assertEquals(5, TestSupport.prefs().bookingStatus)
    }

    @Test
    fun cancelEndsBookingAndGoesHome() {
        val ride = TestSupport.rideInPrefs("city")
        val home = startHome { shown(it) is BookingDetailFragment }
        // Cancel only opens a confirmation dialog; its accept button, clicked next, does the
        // cancelling.
        shown(home)!!.view!!.findViewById<TextView>(R.id.btn_cancel_bookingDetail).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.btn_cancellation_accept)!!.performClick()
        // Home is started again after the cancel, so the test waits for a started activity before
        // checking it and the server status of 3.
        waitUntil("home again") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(3, booking(ride.bookingId).getInt("booking_status"))
    }
}
