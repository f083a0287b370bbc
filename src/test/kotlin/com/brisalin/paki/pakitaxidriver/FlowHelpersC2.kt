package com.brisalin.paki.pakitaxidriver

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Group C2's setup: a real driver on the backend stand-in, and calls made with its token. */
object FlowHelpersC2 {

    /** A driver request to the stand-in with the access_token header, as the app makes it; returns the JSON. */
    fun driverCall(path: String, token: String, form: Map<String, String> = emptyMap()): JSONObject {
        val c = URL("https://www.backend.example/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("access_token", token)
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { o -> o.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
    }

    /** Signs up and verifies a fresh driver (code from the SMS outbox) and fills prefs as OTP verification leaves them. */
    fun verifiedDriver(): JSONObject {
        val mobile = TestSupport.freshMobile()
        val signUp = JSONObject(TestSupport.backend("driver/driver_signup", mapOf("mobile_number" to mobile, "country_code" to "+91",
                "device_token" to "token-$mobile", "device_type" to "android", "latitude" to "28.61", "longitude" to "77.2")))
        val token = signUp.getJSONObject("response").getString("access_token")
        val d = driverCall("driver/verify_driver", token, mapOf("Verification_code" to TestSupport.smsCode(mobile))).getJSONObject("response")
        TestSupport.prefs().apply {
            deletePreferences()
            accessToken = token; mobileNumber = mobile; countryCode = d.getString("country_code")
            deviceToken = d.getString("device_token"); deviceType = d.getString("device_type")
            currentLocationLat = d.getString("latitude"); currentLocationLon = d.getString("longitude")
            driverId = d.getString("_id"); service_status = d.getBoolean("service_status")
            averageRating = d.getDouble("averageRating").toFloat(); driverProfilePic = d.getString("driver_profile_pic")
            driverName = d.getString("Full_Name")
        }
        return d
    }

    /** A city ride booked by a rider for [driverId] and accepted by the driver; returns its booking id. */
    fun acceptedRide(driverId: String, token: String): String {
        val booking = JSONObject(TestSupport.backend("rider/book", mapOf("driver_id" to driverId, "ride_type" to "city",
                "user_name" to "Asha Rider", "user_mobile" to "8000000001", "pickup_latitude" to "28.62", "pickup_longitude" to "77.21",
                "drop_latitude" to "28.65", "drop_longitude" to "77.25"))).getJSONObject("response").getString("booking_id")
        driverCall("rides/acceptride", token, mapOf("booking_id" to booking))
        return booking
    }
}
