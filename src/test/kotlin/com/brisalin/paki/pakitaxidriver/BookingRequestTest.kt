/*
 * Robolectric tests of incoming booking requests. request has a rider book through the backend,
 * delivers the queued push and waits for Home's request dialog; the tests then check how accept,
 * reject and running out the countdown differ between booking types 2 and 3, judged by the
 * server's booking status and the driver it is offered to. The Room database is dropped before
 * each test so notifications stored by earlier tests cannot satisfy the wait for a stored one.
 */
package com.brisalin.paki.pakitaxidriver

import android.app.Dialog
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.brisalin.paki.pakitaxi.database.PakiDatabase
import com.brisalin.paki.pakitaxidriver.TestSupport.booking
import com.brisalin.paki.pakitaxidriver.TestSupport.deliverPushes
import com.brisalin.paki.pakitaxidriver.TestSupport.prefs
import com.brisalin.paki.pakitaxidriver.TestSupport.shown
import com.brisalin.paki.pakitaxidriver.TestSupport.startHome
import com.brisalin.paki.pakitaxidriver.TestSupport.verifiedDriver
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.fragment.BookingDetailFragment
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BookingRequestTest {
    @Before
    fun freshDatabase() = PakiDatabase.destroyInstance()

    /**
     * A getter, so each read sees the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A rider books for the driver, the push reaches the app, and Home shows the booking dialog. */
    private fun request(driverId: String, type: Int): Pair<String, Dialog> {
        val id = TestSupport.book(driverId, bookingType = type).getJSONObject("response").getString("booking_id")
        // The dialog showing before delivery is remembered so the wait passes only on a new one,
        // not on a dialog left from an earlier request.
        val before = ShadowDialog.getLatestDialog()
        deliverPushes(driverId)
        waitUntil("booking dialog") { ShadowDialog.getLatestDialog().let { it != before && it?.isShowing == true } }
        return id to ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun instantBookingPushShowsDialogAndSocketAcceptOpensDetails() {
        val driverId = verifiedDriver()
        val home = startHome()
        val (bookingId, dialog) = request(driverId, 2)
        // The push alone puts the booking id into prefs, before the driver answers.
        assertEquals(bookingId, prefs().bookingId)
        assertEquals("Asha Rider", dialog.text(R.id.tv_userName_alert))
        assertEquals("Pickup Street 1", dialog.text(R.id.tv_pickupAddress_alert))
        assertEquals(booking(bookingId).getInt("totalFare").toString(), dialog.text(R.id.tv_fare_alert))
        assertEquals(1, notifications.size)
        // Room refuses queries on the main thread, so the read runs on the io scheduler; each
        // blockingGet subscribes again and so queries afresh on every poll.
        val stored = Single.fromCallable { PakiDatabase.getInstance(home)!!.postDao().getAll() }.subscribeOn(Schedulers.io())
        waitUntil("stored notification") { stored.blockingGet().any { it.bookingId == bookingId } }

        // Looper time is advanced rather than waited for, so the bar's value after 3 s is exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(40, dialog.findViewById<ProgressBar>(R.id.bookingDialogTimerPB).progress)
        dialog.findViewById<View>(R.id.btn_booking_accept).performClick()
        assertFalse(dialog.isShowing)
        // Accepting also clears the posted request notification.
        assertTrue(notifications.isEmpty())
        waitUntil("booking details") { shown(home) is BookingDetailFragment }
        assertEquals(4, booking(bookingId).getInt("booking_status"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.include_booking_detail).visibility)
    }

    @Test
    fun dialogRejectTimeOutAndAdvanceAccept() {
        val driverId = verifiedDriver()
        startHome()
        // optString gives an empty string when the booking has no offered driver, which also
        // counts as not offered to this driver.
        val offeredTo = { id: String -> booking(id).optString("offered_to_driver") }

        // Advance booking (type 3): Reject goes to the API, which offers the ride elsewhere.
        var (id, dialog) = request(driverId, 3)
        dialog.findViewById<View>(R.id.btn_booking_reject).performClick()
        assertFalse(dialog.isShowing)
        waitUntil("rejected") { offeredTo(id) != driverId }

        // Instant booking (type 2): Reject only closes the dialog; nothing is accepted.
        request(driverId, 2).let { (i, d) -> id = i; dialog = d }
        dialog.findViewById<View>(R.id.btn_booking_reject).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(0, booking(id).getInt("booking_status"))
        // The request still offered to the driver is rejected on the server by the reject-ride call.
        RetrofitUtil.apiService().rejectRide(prefs().accessToken).blockingFirst()
        assertNotEquals(driverId, offeredTo(id))

        // No answer within the countdown: the dialog closes; as with Reject, only an advance booking is rejected through the API.
        request(driverId, 2).let { (i, d) -> id = i; dialog = d }
        val instant = id
        // Still showing after 9 s and gone after 2 s more, which brackets the countdown between 9
        // and 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(dialog.isShowing)
        request(driverId, 3).let { (i, d) -> id = i; dialog = d }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertFalse(dialog.isShowing)
        waitUntil("timed out") { offeredTo(id) != driverId }
        // Checked after the advance time-out has reached the server, the instant booking that
        // timed out must still be offered to this driver.
        assertEquals(driverId, offeredTo(instant))

        // Advance booking accepted through the API.
        request(driverId, 3).let { (i, d) -> id = i; dialog = d }
        assertEquals("Asha Rider", dialog.text(R.id.tv_userName_alert))
        dialog.findViewById<View>(R.id.btn_booking_accept).performClick()
        waitUntil("accepted") { booking(id).getInt("booking_status") == 4 }
        // An accept through the API also stores the booking id in prefs and clears the
        // dialog-shown flag.
        assertEquals(id, prefs().bookingId)
        assertFalse(prefs().bookingDialogShownStatus)
    }
}
