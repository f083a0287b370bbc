package com.brisalin.paki.pakitaxidriver

import com.brisalin.paki.pakitaxidriver.TestSupport.backend
import com.brisalin.paki.pakitaxidriver.TestSupport.prefs
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.fcm.MyFirebaseMessagingService
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.google.firebase.messaging.RemoteMessage
import android.location.LocationManager
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Drivers and rides made on the backend stand-in, and Home started on them as the app does. */
object FlowHelpersB {
    const val LAT = 28.6139; const val LON = 77.2090

    /** A driver's request with its access_token header; the "response" of the answer. */
    fun api(path: String, token: String, form: Map<String, String> = emptyMap()): JSONObject {
        val c = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("access_token", token)
        c.outputStream.use { o -> o.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        check(c.responseCode < 400) { "$path: $body" }
        return JSONObject(body).getJSONObject("response")
    }

    /** Signs a driver up and verifies its SMS code; prefs as login and OTP verification leave them. Returns its id. */
    fun loggedInDriver(): String {
        val mobile = TestSupport.freshMobile()
        val d = JSONObject(backend("driver/driver_signup", mapOf("mobile_number" to mobile, "country_code" to "+91",
                "device_token" to "tok", "device_type" to "android", "latitude" to "$LAT", "longitude" to "$LON"))).getJSONObject("response")
        val v = api("driver/verify_driver", d.getString("access_token"), mapOf("Verification_code" to TestSupport.smsCode(mobile)))
        prefs().deletePreferences()
        prefs().apply {
            accessToken = v.getString("access_token"); mobileNumber = mobile; countryCode = "+91"; deviceToken = "tok"
            deviceType = "android"; currentLocationLat = "$LAT"; currentLocationLon = "$LON"; driverId = v.getString("_id")
            service_status = true; driverName = v.getString("Full_Name")
        }
        return v.getString("_id")
    }

    /** A rider books a ride of [rideType] (city, outcity, rental) for the driver; the booking id. */
    fun book(driverId: String, bookingType: Int = 2, rideType: String = "city"): String =
        JSONObject(backend("rider/book", mapOf("driver_id" to driverId, "booking_type" to "$bookingType", "ride_type" to rideType,
                "user_name" to "Asha Rider", "user_mobile" to "9876500000", "pickup_address" to "Pickup Street 1",
                "pickup_latitude" to "${LAT + 0.01}", "pickup_longitude" to "$LON", "drop_address" to "Drop Avenue 9",
                "drop_latitude" to "${LAT + 0.05}", "drop_longitude" to "$LON"))).getJSONObject("response").getString("booking_id")

    fun booking(id: String): JSONObject = JSONObject(backend("rider/booking?booking_id=$id")).getJSONObject("response")

    /** Hands the driver's waiting pushes to the app's messaging service, as FCM would. */
    fun deliverPushes(driverId: String) = TestSupport.pushes(driverId).forEach {
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(it))
    }

    /** Starts Home with a GPS fix (its location service bound for real, as on a device) and waits for its first ongoing-ride answer. */
    fun home(): HomeActivity {
        System.setProperty("robolectric.bindRealServices", "true")
        TestSupport.locationFix(LAT, LON)
        shadowOf(TestSupport.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        prefs().bookingStatus = -1
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil("ongoing ride") { prefs().bookingStatus >= 0 }
        return home
    }

    fun shown(home: HomeActivity) = home.supportFragmentManager.findFragmentById(R.id.include_home_layout)
}
