/*
 * Robolectric tests for InvoiceActivity on a ride already started on the backend. invoiceOfStarted
 * puts a ride in prefs, starts it, sets prefs to the started state and builds the screen with the
 * extras the ride screen sends. cashCollected then taps cash collected and payment done, and
 * expects Home to open with bookingStatus 7 and bookingAcceptedStatus cleared. The city test
 * checks the shown fare and distance against rides/getcurrentinvoice and the ended booking; the
 * out-of-city test checks that such a ride also ends.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.InvoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J13: the invoice of a started ride; "cash collected" ends it through the endpoint of its type. */
@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    /** Starts the ride on the stand-in and opens the invoice as the ride screen's End button does. */
    private fun invoiceOfStarted(type: String, rideType: String): Pair<TestSupport.Ride, InvoiceActivity> {
        val r = TestSupport.rideInPrefs(type)
        TestSupport.driverCall("rides/startride", mapOf("booking_id" to r.bookingId))
        // Status 6 with accepted set matches a started ride, as the backend now has it.
        TestSupport.prefs().apply { bookingStatus = 6; bookingAcceptedStatus = true }
        // distanceDriven is in metres, 4200.0 here; rideType is the screen's own name for the
        // type, so the outcity booking is opened as outgoing.
        val intent = Intent(TestSupport.app, InvoiceActivity::class.java).putExtra("rideType", rideType).putExtra("bookingId", r.bookingId)
                .putExtra("distanceDriven", 4200.0)
        return r to Robolectric.buildActivity(InvoiceActivity::class.java, intent).setup().get()
    }

    private fun cashCollected(invoice: InvoiceActivity) {
        invoice.findViewById<TextView>(R.id.revenueCashCollectTv).performClick()
        // The payment done button belongs to the dialog that cash collected opened, so that dialog
        // must be the latest one.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.paymentDoneTv_popup).performClick()
        waitUntil("home") { shadowOf(invoice).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(invoice).nextStartedActivity.component!!.className)
        assertEquals(7, TestSupport.prefs().bookingStatus)
        assertFalse(TestSupport.prefs().bookingAcceptedStatus)
    }

    @Test
    fun showsFareAndDistanceThenCashCollectedEndsCityRide() {
        val (r, invoice) = invoiceOfStarted("city", "city")
        val bill = TestSupport.driverCall("rides/getcurrentinvoice", mapOf("booking_id" to r.bookingId)).getJSONObject("response")
        // Null until the invoice answer fills the view, which is what the wait below polls for.
        fun shown(id: Int) = invoice.findViewById<TextView>(id).text.toString().toDoubleOrNull()
        waitUntil("invoice") { shown(R.id.invoiceDistance) != null }
        assertEquals(bill.getDouble("totalDistance"), shown(R.id.invoiceDistance)!!, 1e-9)
        assertEquals(bill.getDouble("totalFare"), shown(R.id.invoiceTotalFare)!!, 1e-9)
        assertEquals(bill.getDouble("fareTrip"), shown(R.id.tripFareValueTv)!!, 1e-9)
        assertEquals("Pickup Street 1", invoice.findViewById<TextView>(R.id.invoicePickupTv).text.toString())
        cashCollected(invoice)
        val ended = TestSupport.booking(r.bookingId)
        assertEquals(7, ended.getInt("booking_status"))
        // 5.0 for 4.2 km means the distance is rounded up, not to the nearest kilometre.
        assertEquals(5.0, ended.getDouble("distanceDriven"), 0.0) // 4200 m driven, sent as whole kilometres
        // The fare stored on ending must equal the total shown on the invoice exactly.
        assertEquals(shown(R.id.invoiceTotalFare)!!, ended.getDouble("totalFare"), 0.0)
    }

    @Test
    fun outCityRideEndsThroughOutCityEndpoint() {
        val (r, invoice) = invoiceOfStarted("outcity", "outgoing")
        cashCollected(invoice)
        assertEquals(7, TestSupport.booking(r.bookingId).getInt("booking_status"))
    }
}
