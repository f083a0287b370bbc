/*
 * Robolectric tests for MyRideActivity, which shows ongoing, completed, cancelled and upcoming
 * cards for each ride-type tab and lists bookings in RecyclerViews inside them. The first test
 * builds rides of several types and states on the backend, then checks which cards each tab shows
 * and the first row of each list. The second feeds an answer straight to the success handler and
 * rebinds an adapter row, checking that nothing from earlier data is left. The third checks the
 * no-rides text. tab and firstRow wait on the asynchronous loading before reading views.
 */
package com.brisalin.paki.pakitaxidriver

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.adapter.MyRidesAdapter
import com.brisalin.paki.pakitaxidriver.response.MyRideResponse
import com.brisalin.paki.pakitaxidriver.ui.activity.MyRideActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyRidesTest {
    /**
     * Order matters: shownCards reports visibility in this order, ongoing, completed, cancelled,
     * upcoming.
     */
    private val cards = listOf(R.id.ongoingCv, R.id.completedCv, R.id.cancelledCv, R.id.upcomingCv)

    /** Which of the ongoing, completed, cancelled, upcoming cards the screen shows. */
    private fun MyRideActivity.shownCards() = cards.map { findViewById<View>(it).visibility == View.VISIBLE }

    private fun MyRideActivity.tab(id: Int, expected: List<Boolean>) {
        findViewById<View>(id).performClick()
        // Waits for the progress bar to be gone as well as for the cards to match, since cards
        // seen during loading could match by chance.
        waitUntil("cards $expected") { findViewById<View>(R.id.myRidePb).visibility == View.GONE && shownCards() == expected }
    }

    /** Opens a card's list by its header and returns the first row's text of each field. */
    private fun MyRideActivity.firstRow(menu: Int, list: Int, vararg fields: Int): List<String> {
        findViewById<View>(menu).performClick()
        val rv = findViewById<RecyclerView>(list)
        // Rows appear only after the RecyclerView lays out, so the wait is for at least one child.
        waitUntil("row") { rv.childCount > 0 }
        return fields.map { rv.getChildAt(0).findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun ridesAreListedByTab() {
        val driverId = TestSupport.verifiedDriver()
        // Moves a booking along a rides endpoint with 4.2 km driven.
        fun ride(path: String, id: String) = TestSupport.driverCall("rides/$path", mapOf("booking_id" to id, "distanceDriven" to "4.2"))
        fun book(type: String) = TestSupport.book(driverId, type, rider = "Asha Rao", pickup = "$type pickup", drop = "$type drop")
            .getJSONObject("response").getString("booking_id")
        // One city ride completed; one rental and one outcity accepted and then cancelled by the
        // rider; one outcity only accepted, so it is ongoing.
        val done = book("city")
        listOf("acceptride", "startride", "endride").forEach { ride(it, done) }
        fun cancelled(type: String) = book(type).also { ride("acceptride", it); TestSupport.backend("rider/cancel", mapOf("booking_id" to it)) }
        cancelled("rental"); cancelled("outcity")
        ride("acceptride", book("outcity"))

        val screen = Robolectric.buildActivity(MyRideActivity::class.java).setup().get()
        // The city tab comes first and shows only the completed card.
        waitUntil("city tab") { screen.shownCards() == listOf(false, true, false, false) }
        assertEquals(listOf("Asha Rao", "181.0"), screen.firstRow(R.id.completedRideMenuLayout, R.id.completedRideRv,
            R.id.userNameTvRideDetails, R.id.fareValueTvRideDetails))
        // The outcity tab shows the ongoing and cancelled cards; the rental tab shows cancelled
        // only.
        screen.tab(R.id.myRideoutcityLayout, listOf(true, false, true, false))
        assertEquals(listOf("outcity pickup"), screen.firstRow(R.id.ongoingRideMenuLayout, R.id.ongoingRideRv, R.id.myRide_pickupAddressTv))
        // A cancelled ride shows its rider, as on every tab, though this tab has an ongoing ride and no completed one.
        assertEquals(listOf("Asha Rao"), screen.firstRow(R.id.cancelledRideMenuLayout, R.id.cancelledRideRv, R.id.userNameTvRideDetails))
        screen.tab(R.id.myRideRentalLayout, listOf(false, false, true, false))
        assertEquals(listOf("rental drop"), screen.firstRow(R.id.cancelledRideMenuLayout, R.id.cancelledRideRv, R.id.myRide_dropAddressTv))
    }

    @Test
    fun missingGroupsAndFiguresShowNothingStale() {
        TestSupport.verifiedDriver()
        val screen = Robolectric.buildActivity(MyRideActivity::class.java).setup().get()
        waitUntil("no rides text") { screen.findViewById<View>(R.id.myRide_noRideText).visibility == View.VISIBLE }
        // Null rating, fare, km and minutes make a booking not yet rated or priced; the rated flag
        // is true only when a rating is given.
        fun booking(name: String, rating: Float?, fare: Double?, km: Int?, minutes: Long?) = MyRideResponse.Response.MyRideDetailModel.Booking(
            1583417100000, "BK1", "7", "d1", "Drop Avenue 9", "Pickup Street 1", rating, rating != null, "", km, minutes, fare, name)
        // The one completed booking is placed in groups named instant and rental while the city
        // tab is selected.
        val rides = MyRideResponse.Response.MyRideDetailModel(emptyList(), listOf(booking("Asha Rao", 4f, 181.0, 4, 12)), emptyList(), emptyList())
        // An answer with only the instant and rental groups, as Retrofit hands it over, while the city tab is shown.
        MyRideActivity::class.java.getDeclaredMethod("myRidesDetailApiSuccess", MyRideResponse::class.java).apply { isAccessible = true }
            .invoke(screen, MyRideResponse("My rides", listOf(MyRideResponse.Response("instant", rides), MyRideResponse.Response("rental", rides))))
        // All four cards hidden: no group fits the shown tab, and no card may stay visible from
        // before.
        assertEquals(listOf(false, false, false, false), screen.shownCards())

        // One row recycled from a rated ride to one with no rating, fare, distance or time yet.
        val adapter = MyRidesAdapter(screen, listOf(booking("Asha Rao", 4f, 181.0, 4, 12), booking("Ravi Kumar", null, null, null, null)), false)
        // One holder is bound first to the rated ride and then to the unpriced one, as a
        // RecyclerView reuses rows.
        val row = adapter.onCreateViewHolder(screen.findViewById<RecyclerView>(R.id.completedRideRv), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        // Every field must be emptied and the rating reset to 0, not kept from the first binding.
        assertEquals(listOf("Ravi Kumar", "", "", ""), listOf(R.id.userNameTvRideDetails, R.id.fareValueTvRideDetails,
            R.id.distanceValueTvRideDetails, R.id.rideTimeValueRideDetails).map { row.itemView.findViewById<TextView>(it).text.toString() })
        assertEquals(0f, row.itemView.findViewById<RatingBar>(R.id.ratingBarRideDetails).rating, 0f)
    }

    @Test
    fun driverWithoutRidesSeesNoRidesText() {
        TestSupport.verifiedDriver()
        val screen = Robolectric.buildActivity(MyRideActivity::class.java).setup().get()
        val noRides = screen.findViewById<TextView>(R.id.myRide_noRideText)
        waitUntil("no rides text") { noRides.visibility == View.VISIBLE }
        // With no rides, the screen shows no_rides and hides the city section.
        assertEquals(screen.getString(R.string.no_rides), noRides.text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.myRide_cityFragment).visibility)
    }
}
