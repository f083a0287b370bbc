/*
 * Robolectric tests for LoginActivity's continue button. Once a location fix has reached prefs, a
 * valid new mobile number is stored in prefs, the OTP screen opens and the backend issues a
 * four-character SMS code. Without an active network, or with a five-digit number, the screen
 * shows the matching error string and starts nothing.
 */
package com.brisalin.paki.pakitaxidriver

import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.LoginActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.OTPVerificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun signUpStoresDriverAndOpensOtp() {
        val mobile = TestSupport.freshMobile()
        TestSupport.locationFix(28.61, 77.20)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The fix arrives asynchronously, and prefs hold the latitude as a string, so the wait is
        // for it to differ from 0.0.
        waitUntil("location fix") { TestSupport.prefs().currentLocationLat != "0.0" }
        activity.findViewById<EditText>(R.id.et_mobile_number).setText(mobile)
        activity.findViewById<TextView>(R.id.tv_continue).performClick()
        waitUntil("OTP screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(OTPVerificationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(mobile, TestSupport.prefs().mobileNumber)
        // The backend issued a four-character code for this number.
        assertEquals(4, TestSupport.smsCode(mobile).length)
    }

    @Test
    fun noNetworkSendsNothing() {
        TestSupport.locationFix(28.61, 77.20)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // A null active network must stop the click before any request and show network_error.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.findViewById<EditText>(R.id.et_mobile_number).setText(TestSupport.freshMobile())
        activity.findViewById<TextView>(R.id.tv_continue).performClick()
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        // nextStartedActivity is null when no intent was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shortNumberIsRefused() {
        TestSupport.grantLocation()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Five digits is too short, so error_invalid_mobile is shown.
        activity.findViewById<EditText>(R.id.et_mobile_number).setText("12345")
        activity.findViewById<TextView>(R.id.tv_continue).performClick()
        assertEquals(activity.getString(R.string.error_invalid_mobile), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
