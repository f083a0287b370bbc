package com.brisalin.paki.pakitaxidriver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Waits for the main looper and the app's background requests, and talks to the backend stand-in. */
object TestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds, letting the io threads answer in between. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(25)
        }
    }

    fun prefs(): SharedPreferenceUtil = SharedPreferenceUtil.getInstance(app)

    fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Grants location and sends one fix from the GPS provider, as the device would. */
    fun locationFix(lat: Double, lon: Double) {
        grantLocation()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** A request to the backend stand-in, as a rider's app or an SMS reader would make it. */
    fun backend(path: String, form: Map<String, String>? = null): String {
        val connection = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { out ->
                out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
            }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    /** The code that the stand-in "sent by SMS" to this number. */
    fun smsCode(mobile: String): String = JSONObject(backend("outbox/sms?mobile=$mobile")).getJSONObject("response").getString("code")

    /** The push data messages waiting for this driver, as FCM would hand them over. */
    fun pushes(driverId: String): List<Map<String, String>> {
        val list = JSONObject(backend("outbox/push?driver_id=$driverId")).getJSONArray("response")
        return (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            o.keys().asSequence().map { it as String }.associateWith { o.getString(it) }
        }
    }

    private var counter = 0
    /** A mobile number no other test has used against this stand-in. */
    fun freshMobile(): String = "9" + ((System.currentTimeMillis() / 10 + counter++) % 1000000000).toString().padStart(9, '0')
}
