package com.brisalin.paki.pakitaxidriver

import android.location.LocationManager
import android.support.v4.app.Fragment
import com.brisalin.paki.pakitaxidriver.TestSupport.prefs
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A driver with an accepted booking, made on the backend stand-in, and the app started on it. */
object FlowHelpersB2 {
    const val PICK_LAT = 28.6139; const val PICK_LON = 77.2090
    const val DROP_LAT = 28.6304; const val DROP_LON = 77.2177
    const val DRIVER_LAT = 28.6050; const val DRIVER_LON = 77.2000

    class Ride(val driverId: String, val token: String, val bookingId: String, val riderMobile: String)

    /** A request with the driver's access_token header, as the app makes it. */
    fun api(path: String, token: String, form: Map<String, String>): JSONObject {
        val c = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("access_token", token)
        c.outputStream.use { o -> o.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        check(c.responseCode < 400) { "$path: $body" }
        return JSONObject(body)
    }

    fun bookingStatus(bookingId: String): Int =
            JSONObject(TestSupport.backend("rider/booking?booking_id=$bookingId")).getJSONObject("response").getInt("booking_status")

    /** A verified driver with a [type] (city, outcity, rental) ride accepted (status 4); prefs as login, push and accept leave them. */
    fun acceptedRide(type: String): Ride {
        val mobile = TestSupport.freshMobile()
        val driver = JSONObject(TestSupport.backend("driver/driver_signup", mapOf("mobile_number" to mobile,
                "country_code" to "+91", "device_token" to "t", "device_type" to "android",
                "latitude" to "$DRIVER_LAT", "longitude" to "$DRIVER_LON"))).getJSONObject("response")
        val token = driver.getString("access_token"); val driverId = driver.getString("_id")
        api("driver/verify_driver", token, mapOf("Verification_code" to TestSupport.smsCode(mobile)))
        val riderMobile = TestSupport.freshMobile()
        val booking = JSONObject(TestSupport.backend("rider/book", mapOf("driver_id" to driverId, "ride_type" to type,
                "booking_type" to "2", "user_name" to "Asha Rider", "user_mobile" to riderMobile,
                "pickup_latitude" to "$PICK_LAT", "pickup_longitude" to "$PICK_LON", "pickup_address" to "Pickup Street 1",
                "drop_latitude" to "$DROP_LAT", "drop_longitude" to "$DROP_LON", "drop_address" to "Drop Avenue 9"))).getJSONObject("response")
        val bookingId = booking.getString("booking_id")
        val push = TestSupport.pushes(driverId).first()
        api("rides/acceptride", token, mapOf("booking_id" to bookingId))
        prefs().deletePreferences()
        prefs().apply {
            accessToken = token; this.driverId = driverId; mobileNumber = mobile; driverName = driver.getString("Full_Name")
            isLoggedIn = true; service_status = true
            currentLocationLat = "$DRIVER_LAT"; currentLocationLon = "$DRIVER_LON"
            this.bookingId = bookingId; bookingStatus = 4
            userId = push.getValue("user_id"); userName = push.getValue("user_full_name"); userMobileNumber = push.getValue("mobile")
            pickupAddress = push.getValue("pickup_address"); dropAddress = push.getValue("drop_address")
            userPickupLat = push.getValue("pickup_latitude"); userPickupLon = push.getValue("pickup_longitude")
            dropLocationLat = push.getValue("drop_latitude"); dropLocationLon = push.getValue("drop_longitude")
            fare = push.getValue("totalFare"); bookingDist = push.getValue("totalDistance")
            vehicleTypeSelected = push.getValue("vehicleTypeSelected")
        }
        return Ride(driverId, token, bookingId, riderMobile)
    }

    /** Starts HomeActivity (GPS and network location on, services bound for real) until its routing shows [fragment]. */
    fun home(fragment: Class<out Fragment>): HomeActivity {
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(TestSupport.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        TestSupport.locationFix(DRIVER_LAT, DRIVER_LON)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil(fragment.simpleName) { fragment.isInstance(shown(home)) }
        return home
    }

    fun shown(home: HomeActivity): Fragment? = home.supportFragmentManager.findFragmentById(R.id.include_home_layout)

    /** The map stand-in that [fragment]'s map fragment hands out. */
    fun map(fragment: Fragment, mapId: Int): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(mapId) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("map") { map != null }
        return map!!
    }
}
