/*
 * Drives the OTP verification screen against the backend for a driver who has just signed up. It
 * checks that the right SMS code works, that local and server refusals are shown, and that resend
 * works. Each test gets a new instance, so `mobile` is set first, signing up on fresh prefs, and
 * only then is the activity built over those prefs. Swapping the two fields would create the
 * screen before the driver exists.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.view.View
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.OTPVerificationActivity
import com.goodiebag.pinview.Pinview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtpTest {
    private val mobile = TestSupport.signUp().getString("mobile_number")
    private val activity = Robolectric.buildActivity(OTPVerificationActivity::class.java).setup().get()

    /**
     * Fills the pin view before the click, so the submit sees this code.
     */
    private fun submit(code: String) {
        activity.findViewById<Pinview>(R.id.pinview).value = code
        activity.findViewById<View>(R.id.tv_submit).performClick()
    }

    @Test
    fun smsCodeOpensHomeAsOnlyScreen() {
        submit(TestSupport.smsCode(mobile))
        // Peeking leaves the started intent in place, so the next line can still take it.
        waitUntil("Home") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        // The name the backend gives is built from the mobile's last four digits, e.g. 9123456789
        // gives "Driver 6789".
        assertEquals("Driver " + mobile.takeLast(4), TestSupport.prefs().driverName)
    }

    @Test
    fun emptyShortAndWrongCodesAreRefused() {
        submit("")
        assertEquals(activity.getString(R.string.error_empty_otp), ShadowToast.getTextOfLatestToast())
        submit("12")
        assertEquals(activity.getString(R.string.error_invalid_otp), ShadowToast.getTextOfLatestToast())
        // One more than the right code, wrapped to four digits: 0041 gives 0042 and 9999 gives
        // 0000, so it never equals the right code and keeps its length.
        val wrong = ((TestSupport.smsCode(mobile).toInt() + 1) % 10000).toString().padStart(4, '0')
        submit(wrong)
        // The two local refusals made two toasts, and the wrong code adds two more: the app's
        // wrong_otp text and then the server's message.
        waitUntil("verify answer") { ShadowToast.shownToastCount() == 4 }
        assertEquals(true, ShadowToast.showedToast(activity.getString(R.string.wrong_otp)))
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("", TestSupport.prefs().driverName)
    }

    @Test
    fun resendSendsANewCode() {
        // Records the outbox before resending, so a changed answer proves that a new code was
        // sent.
        val first = TestSupport.backend("outbox/sms?mobile=$mobile")
        activity.findViewById<View>(R.id.tv_resend_OTP).performClick()
        waitUntil("resend") { ShadowToast.getTextOfLatestToast() == "OTP sent successfully" }
        assertNotEquals(first, TestSupport.backend("outbox/sms?mobile=$mobile"))
    }
}
