/*
 * Robolectric tests of the settings screen: each info card must open the content screen with its
 * title and a page body, and account deletion must be refused while the driver has an accepted
 * ride and go through once the rider cancels it. Both start from a verified driver made through
 * TestSupport, and waitUntil polls for the results of asynchronous calls.
 */
package com.brisalin.paki.pakitaxidriver

import android.webkit.WebView
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.AppSettingActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.SettingContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppSettingTest {
    private fun settings() = Robolectric.buildActivity(AppSettingActivity::class.java).setup().get()

    @Test
    fun eachCardShowsItsContentPage() {
        TestSupport.verifiedDriver()
        val activity = settings()
        val pages = mapOf(R.id.appSettingFaqCv to "FAQs", R.id.appSettingAboutUsCv to "About Us", R.id.appSettingContactUsCv to "Contact Us",
                R.id.appSettingTermOfUseCv to "Terms of use", R.id.appSettingPrivacyPolicyCv to "Privacy Policy")
        for ((card, title) in pages) {
            activity.findViewById<android.view.View>(card).performClick()
            // Robolectric records launched intents instead of starting them, so the content screen
            // is built by hand from the intent the card's click produced.
            val page = Robolectric.buildActivity(SettingContentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            val titleView = page.findViewById<TextView>(R.id.settingContentTitleTv)
            waitUntil("$title page") { titleView.text.isNotEmpty() }
            assertEquals(title, titleView.text.toString())
            val html = shadowOf(page.findViewById<WebView>(R.id.webViewAppSetting)).lastLoadDataWithBaseURL.data
            // Only the FAQ body is checked by its opening text; the other pages need just over 20
            // characters, and the failure message shows the HTML.
            assertTrue(html, if (title == "FAQs") html.startsWith("How do I go online?") else html.length > 20)
        }
    }

    @Test
    fun deleteAccountIsRefusedDuringARideThenForgetsTheDriver() {
        TestSupport.verifiedDriver()
        // Kept before deletion so the old session can be tried against the server afterwards; a
        // 401 there shows the driver is gone.
        val token = TestSupport.prefs().accessToken
        val booking = TestSupport.acceptedRide()
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.appSettingDeleteAccCv).performClick()
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "Finish your current ride first" }

        TestSupport.backend("rider/cancel", mapOf("booking_id" to booking))
        activity.findViewById<android.view.View>(R.id.appSettingDeleteAccCv).performClick()
        waitUntil("deletion") { ShadowToast.getTextOfLatestToast() == "Your account has been deleted" }
        assertEquals(401, TestSupport.driverCall("driver/gethomescreendata", token = token).getInt("status"))
    }
}
