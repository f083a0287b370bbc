/*
 * Robolectric tests of incoming audio calls. The first runs the whole path: the backend turns a
 * rider's call into a push, the messaging service posts it, tapping its notification makes Home
 * start the call screen, and ending a 65-second call must send that duration, read back from the
 * HTTP client's log output. The second hands a call-ended push straight to the service. Both find
 * the call screen's intent through callScreenStarted, which keeps it in the shared field started.
 */
package com.brisalin.paki.pakitaxidriver

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.app
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.fcm.MyFirebaseMessagingService
import com.brisalin.paki.pakitaxidriver.ui.activity.AudioCallActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.google.firebase.messaging.RemoteMessage
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class AudioCallTest {
    private var started: Intent? = null
    private fun callScreenStarted(): Boolean {
        // Takes started intents one by one until one targets the call screen; if the queue runs
        // dry it returns false and started keeps the last intent taken.
        while (started?.component?.className != AudioCallActivity::class.java.name) started = shadowOf(app).nextStartedActivity ?: return false
        return true
    }
    private fun status(call: AudioCallActivity) = call.findViewById<TextView>(R.id.tv_callStatus_audioCall).text.toString()

    @Test
    fun riderCallRingsAndEndingReportsItsDuration() {
        val sent = StringBuilder() // the request bodies, as the app's HTTP logging prints them
        val log = Logger.getLogger(OkHttpClient::class.java.name) // held, so JUL keeps this logger and its handler
        log.addHandler(object : Handler() {
            // The lock keeps appends from logging threads apart from the final read of sent.
            override fun publish(r: LogRecord) { synchronized(sent) { sent.append(r.message).append('\n') } }
            override fun flush() {}; override fun close() {}
        })
        val driverId = TestSupport.verifiedDriver()
        TestSupport.locationFix(28.61, 77.2)
        System.setProperty("robolectric.bindRealServices", "true") // Home's location service, bound as on a device
        val booking = TestSupport.acceptedRide()
        TestSupport.deliverPushes(driverId) // the booking request
        TestSupport.backend("rider/call", mapOf("booking_id" to booking))
        // single() fails unless exactly one push is queued: the booking push was already
        // delivered, so only the call push is left.
        val push = TestSupport.pushes(driverId).single()
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(push))

        // The driver taps the call's notification (the booking request has one of its own).
        val tapped = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .map { shadowOf(it.contentIntent).savedIntent }.single { it.getIntExtra("notification_type", -1) == 9 }
        val home = Robolectric.buildActivity(HomeActivity::class.java, tapped).setup()
        waitUntil("call screen") { callScreenStarted() }
        val ringing = started
        home.pause().resume() // the ongoing ride is asked for again; the notification was acted on already
        // Cleared so callScreenStarted below only succeeds on a call screen launched after the
        // resume.
        started = null
        // Wall time, not looper time: background refreshes get 1.5 s to come back before the
        // check.
        val end = System.currentTimeMillis() + 1500
        waitUntil("refreshes") { System.currentTimeMillis() > end }
        assertFalse(callScreenStarted())
        val call = Robolectric.buildActivity(AudioCallActivity::class.java, ringing).setup().get()
        assertEquals("Asha Rider", call.findViewById<TextView>(R.id.tv_callerName_audioCall).text.toString())
        assertEquals(call.getString(R.string.audio_call_incoming), status(call))
        call.findViewById<View>(R.id.btn_accept_audioCall).performClick()
        assertEquals(call.getString(R.string.audio_call_connected), status(call))
        // Advancing looper time by 65 s is what the call counts, so 65 is the callDuration the end
        // request must carry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        call.findViewById<View>(R.id.btn_end_audioCall).performClick()
        waitUntil("call reported") { call.isFinishing }
        assertTrue(sent.toString(), sent.contains("_id=${push["_id"]}&callDuration=65"))
    }

    @Test
    fun endedCallPushShowsCallEnded() {
        TestSupport.verifiedDriver()
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
                .onMessageReceived(RemoteMessage(mapOf("notification_type" to "10", "body" to "Call ended")))
        assertTrue(callScreenStarted())
        val call = Robolectric.buildActivity(AudioCallActivity::class.java, started).setup().get()
        assertEquals(call.getString(R.string.audio_call_ended), status(call))
        // In the ended state there is nothing to accept; the end button only closes the screen.
        assertEquals(View.GONE, call.findViewById<View>(R.id.btn_accept_audioCall).visibility)
        call.findViewById<View>(R.id.btn_end_audioCall).performClick()
        assertTrue(call.isFinishing)
    }
}
