package com.brisalin.paki.pakitaxidriver

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.MyRideActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyRidesTest {
    private val cards = listOf(R.id.ongoingCv, R.id.completedCv, R.id.cancelledCv, R.id.upcomingCv)

    /** Which of the ongoing, completed, cancelled, upcoming cards the screen shows. */
    private fun MyRideActivity.shownCards() = cards.map { findViewById<View>(it).visibility == View.VISIBLE }

    private fun MyRideActivity.tab(id: Int, expected: List<Boolean>) {
        findViewById<View>(id).performClick()
        waitUntil("cards $expected") { findViewById<View>(R.id.myRidePb).visibility == View.GONE && shownCards() == expected }
    }

    /** Opens a card's list by its header and returns the first row's text of each field. */
    private fun MyRideActivity.firstRow(menu: Int, list: Int, vararg fields: Int): List<String> {
        findViewById<View>(menu).performClick()
        val rv = findViewById<RecyclerView>(list)
        waitUntil("row") { rv.childCount > 0 }
        return fields.map { rv.getChildAt(0).findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun ridesAreListedByTab() {
        val driverId = TestSupport.verifiedDriver()
        fun ride(path: String, id: String) = TestSupport.driverCall("rides/$path", mapOf("booking_id" to id, "distanceDriven" to "4.2"))
        fun book(type: String) = TestSupport.book(driverId, type, rider = "Asha Rao", pickup = "$type pickup", drop = "$type drop")
            .getJSONObject("response").getString("booking_id")
        val done = book("city")
        listOf("acceptride", "startride", "endride").forEach { ride(it, done) }
        val cancelled = book("rental")
        ride("acceptride", cancelled)
        TestSupport.backend("rider/cancel", mapOf("booking_id" to cancelled))
        ride("acceptride", book("outcity"))

        val screen = Robolectric.buildActivity(MyRideActivity::class.java).setup().get()
        waitUntil("city tab") { screen.shownCards() == listOf(false, true, false, false) }
        assertEquals(listOf("Asha Rao", "181.0"), screen.firstRow(R.id.completedRideMenuLayout, R.id.completedRideRv,
            R.id.userNameTvRideDetails, R.id.fareValueTvRideDetails))
        screen.tab(R.id.myRideoutcityLayout, listOf(true, false, false, false))
        assertEquals(listOf("outcity pickup"), screen.firstRow(R.id.ongoingRideMenuLayout, R.id.ongoingRideRv, R.id.myRide_pickupAddressTv))
        screen.tab(R.id.myRideRentalLayout, listOf(false, false, true, false))
        assertEquals(listOf("rental drop"), screen.firstRow(R.id.cancelledRideMenuLayout, R.id.cancelledRideRv, R.id.myRide_dropAddressTv))
    }

    @Test
    fun driverWithoutRidesSeesNoRidesText() {
        TestSupport.verifiedDriver()
        val screen = Robolectric.buildActivity(MyRideActivity::class.java).setup().get()
        val noRides = screen.findViewById<TextView>(R.id.myRide_noRideText)
        waitUntil("no rides text") { noRides.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.no_rides), noRides.text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.myRide_cityFragment).visibility)
    }
}
