/*
 * Robolectric tests of how Home chooses its screen from the driver's ongoing ride. ride makes a
 * verified driver, books a ride of the given type, delivers the push and makes the driver calls up
 * to the wanted step; each test then starts Home and waits for the expected fragment. Covered are
 * routing by status and type, a rider's cancel arriving as a push, and the cancel dialog with the
 * on-destination screen and its back stack.
 */
package com.brisalin.paki.pakitaxidriver

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.booking
import com.brisalin.paki.pakitaxidriver.TestSupport.deliverPushes
import com.brisalin.paki.pakitaxidriver.TestSupport.driverCall
import com.brisalin.paki.pakitaxidriver.TestSupport.prefs
import com.brisalin.paki.pakitaxidriver.TestSupport.shown
import com.brisalin.paki.pakitaxidriver.TestSupport.startHome
import com.brisalin.paki.pakitaxidriver.TestSupport.verifiedDriver
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.fragment.BookingDetailFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.OnDestinationFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.OnRideFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeRoutingTest {
    /** A logged-in driver who got the booking push for a ride of [type], accepted it, then took it [steps] further (arrived, started). */
    private fun ride(type: String, steps: Int = 0): Pair<String, String> {
        val driverId = verifiedDriver()
        val id = TestSupport.book(driverId, type).getJSONObject("response").getString("booking_id")
        deliverPushes(driverId)
        // take(steps + 1) always keeps accept: 0 steps only accepts, 1 also marks arrived, 2 also
        // starts the ride.
        listOf("rides/acceptride", "rides/driverarrived", "rides/startride").take(steps + 1)
                .forEach { driverCall(it, mapOf("booking_id" to id)) }
        return driverId to id
    }

    private fun detailsBar(home: HomeActivity) = home.findViewById<View>(R.id.include_booking_detail).visibility

    @Test
    fun routesOngoingRideByStatusAndType() {
        verifiedDriver()
        val idle = startHome()
        assertNull(shown(idle))
        assertEquals(View.GONE, detailsBar(idle))
        // Each pass makes its own driver; rental stays accepted, outcity reaches arrived, city
        // reaches started, and all must land on OnRideFragment.
        for ((type, steps) in listOf("rental" to 0, "outcity" to 1, "city" to 2)) {
            val (_, id) = ride(type, steps)
            // The server status is 4 after accept and one more per step, e.g. city with 2 steps
            // sits at 6.
            assertEquals(4 + steps, booking(id).getInt("booking_status"))
            val home = startHome()
            waitUntil("ride screen for $type") { shown(home) is OnRideFragment }
            assertEquals(View.VISIBLE, detailsBar(home))
        }
    }

    @Test
    fun riderCancelShowsCancelledDialog() {
        val (driverId, id) = ride("city")
        val home = startHome()
        waitUntil("booking details") { shown(home) is BookingDetailFragment }
        TestSupport.backend("rider/cancel", mapOf("booking_id" to id))
        deliverPushes(driverId)
        // The cancelled dialog is recognised by its titleDialog view, which here is the OK button
        // clicked below.
        waitUntil("cancelled dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.titleDialog) != null }
        val ok = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleDialog)
        assertEquals(home.getString(R.string.ok), ok.text.toString())
        assertEquals(2, prefs().bookingStatus)
        ok.performClick()
        // OK starts Home again.
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun cancelDialogAndOnDestinationScreen() {
        ride("city")
        val home = startHome()
        waitUntil("booking details") { shown(home) is BookingDetailFragment }
        // Each button is tried on a freshly opened dialog and must close it.
        for (button in listOf(R.id.btn_cancellation_reject, R.id.btn_cancellation_accept)) {
            home.findViewById<View>(R.id.btn_cancel_ride).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(button).performClick()
            assertFalse(dialog.isShowing)
        }
        // Arrive adds OnDestinationFragment with one back stack entry, so back returns to the
        // booking details.
        home.findViewById<View>(R.id.btn_arrive_ride).performClick()
        // Fragment transactions run through the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(home) is OnDestinationFragment)
        assertEquals(1, home.supportFragmentManager.backStackEntryCount)
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(home) is BookingDetailFragment)
    }
}
