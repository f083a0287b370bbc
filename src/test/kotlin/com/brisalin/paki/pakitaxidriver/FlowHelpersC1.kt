package com.brisalin.paki.pakitaxidriver

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.service.LocationUpdateService
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.Executors

/** Flows that several tests need: a verified driver, a booking, work off the main thread, a swipe. */
object FlowHelpersC1 {

    /** Signs a fresh driver up on the stand-in, verifies the SMS code; prefs as OTP verification leaves them. */
    fun verifiedDriver(): SharedPreferenceUtil {
        val mobile = TestSupport.freshMobile()
        val api = RetrofitUtil.apiService()
        val r = api.driverSignup(mobile, "+91", "device-token", "android", "28.61", "77.20").blockingFirst().response
        val name = api.otpVerify(r.access_token, TestSupport.smsCode(mobile)).blockingFirst().response!!.Full_Name!!
        return TestSupport.prefs().apply {
            accessToken = r.access_token; mobileNumber = r.mobile_number; countryCode = r.country_code
            deviceToken = r.device_token; deviceType = r.device_type
            currentLocationLat = r.latitude; currentLocationLon = r.longitude
            driverId = r._id; service_status = r.service_status; averageRating = r.averageRating
            driverProfilePic = r.driver_profile_pic; driverName = name
        }
    }

    /** A rider books a ride of [rideType] (city, outcity, rental) with this driver; returns the booking id. */
    fun book(driverId: String, rideType: String, rider: String = "Asha Rao"): String = JSONObject(
        TestSupport.backend("rider/book", mapOf("driver_id" to driverId, "ride_type" to rideType,
            "user_name" to rider, "user_mobile" to TestSupport.freshMobile(),
            "pickup_address" to "$rideType pickup", "pickup_latitude" to "28.61", "pickup_longitude" to "77.20",
            "drop_address" to "$rideType drop", "drop_latitude" to "28.65", "drop_longitude" to "77.22"))
    ).getJSONObject("response").getString("booking_id")

    /** A form POST to the stand-in as the driver's app makes it, with the stored access token. */
    fun driverCall(path: String, form: Map<String, String>): JSONObject {
        val c = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("access_token", TestSupport.prefs().accessToken)
        c.outputStream.use { out -> out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
    }

    /** HomeActivity as the app starts it after login; Robolectric gets LocationUpdateService's binder, as Android would bind it. */
    fun startHome(): HomeActivity {
        TestSupport.locationFix(28.61, 77.20)
        val app = TestSupport.app
        val intent = Intent(app, LocationUpdateService::class.java).putExtra(AppConstant.RIDE_STATE, true)
        val binder = Robolectric.buildService(LocationUpdateService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdateService::class.java), binder)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestSupport.waitUntil("home data") { home.findViewById<View>(R.id.progressBar_home).visibility == View.GONE }
        return home
    }

    /** Runs [work] on another thread (Room refuses the main thread) and returns its result. */
    fun <T> offMain(work: () -> T): T = Executors.newSingleThreadExecutor().run {
        try { submit(work).get() } finally { shutdown() }
    }

    /** Drags the row at [position] of [list] to the right by most of the list's width, as a finger would. */
    fun swipeRight(list: RecyclerView, position: Int) {
        val row = list.getChildAt(position)
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) =
            MotionEvent.obtain(t, t + dt, action, x, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, 5f, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, 5f + i * list.width * 0.08f, i * 16L)
        send(MotionEvent.ACTION_UP, 5f + list.width * 0.8f, 176)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
