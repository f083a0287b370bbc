package com.brisalin.paki.pakitaxidriver

import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.service.LocationUpdateService
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Drivers made at the backend stand-in, with prefs as the app's login and OTP screens leave them. */
object FlowHelpersA {

    /**
     * SharedPreferenceUtil keeps its first instance, and with it the first test's preferences, for the whole
     * JVM: drop it so that this test's app starts with empty prefs, as a fresh install does.
     */
    fun freshPrefs() = SharedPreferenceUtil::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /** driver/driver_signup as LoginActivity sends it, prefs filled as its success fills them. */
    fun signUp(mobile: String = TestSupport.freshMobile()): JSONObject {
        freshPrefs()
        val r = JSONObject(TestSupport.backend("driver/driver_signup", mapOf("mobile_number" to mobile, "country_code" to "+91",
            "device_token" to "token-$mobile", "device_type" to "0", "latitude" to "28.61", "longitude" to "77.2"))).getJSONObject("response")
        TestSupport.prefs().apply {
            accessToken = r.getString("access_token"); mobileNumber = mobile; countryCode = "+91"; deviceToken = "token-$mobile"
            deviceType = "0"; currentLocationLat = "28.61"; currentLocationLon = "77.2"; driverId = r.getString("_id")
            service_status = r.getBoolean("service_status"); driverProfilePic = r.getString("driver_profile_pic")
        }
        return r
    }

    /** A signed-up driver whose code was verified: prefs as OTP verification leaves them. Returns the driver id. */
    fun loggedInDriver(): String {
        val r = signUp()
        val mobile = r.getString("mobile_number")
        driverCall("driver/verify_driver", mapOf("Verification_code" to TestSupport.smsCode(mobile)))
        TestSupport.prefs().apply { driverName = r.getString("Full_Name"); isLoggedIn = true }
        return r.getString("_id")
    }

    /**
     * HomeActivity as the app starts it once logged in, after its first requests answered. Android would bind
     * LocationUpdateService for it, and would have created Picasso's content provider (declared in Picasso's
     * manifest) at app start; Robolectric does neither, so both are done here.
     */
    fun startHome(): ActivityController<HomeActivity> {
        TestSupport.locationFix(28.61, 77.20)
        val app = TestSupport.app
        val intent = Intent(app, LocationUpdateService::class.java).putExtra(AppConstant.RIDE_STATE, true)
        val binder = Robolectric.buildService(LocationUpdateService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdateService::class.java), binder)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        TestSupport.waitUntil("home data") { controller.get().findViewById<View>(R.id.progressBar_home).visibility == View.GONE }
        return controller
    }

    /** A call to the stand-in as the driver's app makes it, with the stored access token. */
    fun driverCall(path: String, form: Map<String, String>, token: String = TestSupport.prefs().accessToken): JSONObject =
        driverPost(path, token, "application/x-www-form-urlencoded",
            form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())

    /** Uploads a profile picture through driver/editprofile; returns the path the stand-in serves it at. */
    fun uploadPicture(png: ByteArray): String {
        val head = "--b\r\nContent-Disposition: form-data; name=\"driver_profile_pic\"; filename=\"p.png\"\r\n\r\n"
        return driverPost("driver/editprofile", TestSupport.prefs().accessToken, "multipart/form-data; boundary=b",
            head.toByteArray() + png + "\r\n--b--\r\n".toByteArray()).getJSONObject("response").getString("driver_profile_pic")
    }

    /** A rider's city booking offered to this driver; returns the stand-in's answer. */
    fun book(driverId: String): JSONObject = JSONObject(TestSupport.backend("rider/book", mapOf("driver_id" to driverId,
        "user_name" to "Asha", "user_mobile" to "8000000001", "pickup_latitude" to "28.61", "pickup_longitude" to "77.2",
        "drop_latitude" to "28.65", "drop_longitude" to "77.2")))

    private fun driverPost(path: String, token: String, type: String, body: ByteArray): JSONObject {
        val c = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("access_token", token); c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
    }
}
