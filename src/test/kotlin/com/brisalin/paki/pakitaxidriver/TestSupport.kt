package com.brisalin.paki.pakitaxidriver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.View
import com.brisalin.paki.pakitaxidriver.fcm.MyFirebaseMessagingService
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.PicassoProvider
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Waits for the main looper and the app's background requests, talks to the backend stand-in, and makes drivers and rides on it. */
object TestSupport {
    const val PICK_LAT = 28.6139; const val PICK_LON = 77.2090
    const val DROP_LAT = 28.6304; const val DROP_LON = 77.2177
    const val DRIVER_LAT = 28.6050; const val DRIVER_LON = 77.2000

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

    /**
     * SharedPreferenceUtil keeps its first instance, and with it the first test's preferences, for the whole
     * JVM: drop it and clear what it holds, so that the app starts with empty prefs, as a fresh install does.
     */
    fun freshPrefs() {
        SharedPreferenceUtil::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        prefs().deletePreferences()
    }

    fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Grants location and sends one fix from [provider] (GPS unless given), as the device would. */
    fun locationFix(lat: Double, lon: Double, provider: String = LocationManager.GPS_PROVIDER) {
        grantLocation()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(provider, true)
        shadowOf(manager).simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * A request to the backend stand-in, as a rider's app or an SMS reader would make it, or as the driver's app
     * does when [token] is given (its access_token header). POST when there is a [body] (by default the url-encoded [form]).
     */
    fun backend(path: String, form: Map<String, String>? = null, token: String? = null, type: String = "application/x-www-form-urlencoded",
                body: ByteArray? = form?.entries?.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }?.toByteArray()): String {
        val connection = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        if (token != null) connection.setRequestProperty("access_token", token)
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(body) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    /** A form POST as the driver's app makes it, with the stored access token; the stand-in's answer. */
    fun driverCall(path: String, form: Map<String, String> = emptyMap(), token: String = prefs().accessToken): JSONObject =
        JSONObject(backend(path, form, token))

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

    /** Hands the driver's waiting pushes to the app's messaging service, as FCM would. */
    fun deliverPushes(driverId: String) = pushes(driverId).forEach {
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(it))
    }

    private var counter = 0
    /** A mobile number no other test has used against this stand-in. */
    fun freshMobile(): String = "9" + ((System.currentTimeMillis() / 10 + counter++) % 1000000000).toString().padStart(9, '0')

    /** driver/driver_signup as LoginActivity sends it, on fresh prefs filled as its success fills them; the answer's "response". */
    fun signUp(mobile: String = freshMobile()): JSONObject {
        freshPrefs()
        val r = JSONObject(backend("driver/driver_signup", mapOf("mobile_number" to mobile, "country_code" to "+91", "device_token" to "token-$mobile",
            "device_type" to "android", "latitude" to "$DRIVER_LAT", "longitude" to "$DRIVER_LON"))).getJSONObject("response")
        prefs().apply {
            accessToken = r.getString("access_token"); mobileNumber = mobile; countryCode = r.getString("country_code")
            deviceToken = r.getString("device_token"); deviceType = r.getString("device_type")
            currentLocationLat = r.getString("latitude"); currentLocationLon = r.getString("longitude")
            driverId = r.getString("_id"); service_status = r.getBoolean("service_status")
            averageRating = r.getDouble("averageRating").toFloat(); driverProfilePic = r.getString("driver_profile_pic")
        }
        return r
    }

    /** A signed-up driver whose SMS code was verified: prefs as OTP verification leaves them. Returns the driver id. */
    fun verifiedDriver(): String {
        val r = signUp()
        val d = driverCall("driver/verify_driver", mapOf("Verification_code" to smsCode(r.getString("mobile_number")))).getJSONObject("response")
        prefs().apply { driverName = d.getString("Full_Name"); isLoggedIn = true }
        return d.getString("_id")
    }

    /** A rider books a ride of [rideType] (city, outcity, rental) with [driverId]; returns the stand-in's answer. */
    fun book(driverId: String, rideType: String = "city", bookingType: Int = 2, rider: String = "Asha Rider", riderMobile: String = freshMobile(),
             pickup: String = "Pickup Street 1", drop: String = "Drop Avenue 9"): JSONObject =
        JSONObject(backend("rider/book", mapOf("driver_id" to driverId, "ride_type" to rideType, "booking_type" to "$bookingType",
            "user_name" to rider, "user_mobile" to riderMobile, "pickup_address" to pickup, "pickup_latitude" to "$PICK_LAT",
            "pickup_longitude" to "$PICK_LON", "drop_address" to drop, "drop_latitude" to "$DROP_LAT", "drop_longitude" to "$DROP_LON")))

    /** The booking as the stand-in holds it. */
    fun booking(id: String): JSONObject = JSONObject(backend("rider/booking?booking_id=$id")).getJSONObject("response")

    /** A [rideType] ride booked by a rider for the driver in prefs and accepted by it; returns the booking id. */
    fun acceptedRide(rideType: String = "city", riderMobile: String = freshMobile()): String {
        val id = book(prefs().driverId, rideType, riderMobile = riderMobile).getJSONObject("response").getString("booking_id")
        driverCall("rides/acceptride", mapOf("booking_id" to id))
        return id
    }

    class Ride(val bookingId: String, val riderMobile: String)

    /** A verified driver with a [type] ride accepted (status 4); prefs as login, the booking push and accept leave them. */
    fun rideInPrefs(type: String): Ride {
        verifiedDriver()
        val riderMobile = freshMobile()
        val ride = Ride(acceptedRide(type, riderMobile), riderMobile)
        val push = pushes(prefs().driverId).first()
        prefs().apply {
            bookingId = ride.bookingId; bookingStatus = 4
            userId = push.getValue("user_id"); userName = push.getValue("user_full_name"); userMobileNumber = push.getValue("mobile")
            pickupAddress = push.getValue("pickup_address"); dropAddress = push.getValue("drop_address")
            userPickupLat = push.getValue("pickup_latitude"); userPickupLon = push.getValue("pickup_longitude")
            dropLocationLat = push.getValue("drop_latitude"); dropLocationLon = push.getValue("drop_longitude")
            fare = push.getValue("totalFare"); bookingDist = push.getValue("totalDistance")
            vehicleTypeSelected = push.getValue("vehicleTypeSelected")
        }
        return ride
    }

    /** The app's requests that got no answer yet, counted from what its HTTP logging prints. */
    private val unanswered = AtomicInteger()
    private val httpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { // held, so JUL keeps this logger and its handler
        addHandler(object : Handler() {
            override fun publish(r: LogRecord) {
                val m = r.message ?: return
                if (m.startsWith("--> ") && !m.startsWith("--> END")) unanswered.incrementAndGet()
                if (m.startsWith("<-- ") && !m.startsWith("<-- END")) unanswered.decrementAndGet()
            }
            override fun flush() {}; override fun close() {}
        })
    }

    /**
     * HomeActivity as the app starts it once logged in (GPS fix, network location on), once its first requests
     * (home data, ongoing ride) are answered and [until] holds. Android would bind LocationUpdateService for it and
     * would have created Picasso's content provider (declared in Picasso's manifest) at app start; Robolectric is told to do both.
     */
    fun startHome(until: (HomeActivity) -> Boolean = { prefs().bookingStatus >= 0 }): HomeActivity {
        System.setProperty("robolectric.bindRealServices", "true")
        locationFix(DRIVER_LAT, DRIVER_LON)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        prefs().bookingStatus = -1
        homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeController.get()
        waitUntil("home") { unanswered.get() <= 0 && home.findViewById<View>(R.id.progressBar_home).visibility == View.GONE && until(home) }
        return home
    }

    /** The controller of the HomeActivity that [startHome] started last. */
    lateinit var homeController: ActivityController<HomeActivity>

    fun shown(home: HomeActivity): Fragment? = home.supportFragmentManager.findFragmentById(R.id.include_home_layout)

    /** The map stand-in that [fragment]'s map fragment hands out. */
    fun map(fragment: Fragment, mapId: Int): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(mapId) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("map") { map != null }
        return map!!
    }
}
