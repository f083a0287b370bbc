/*
 * Opens five secondary screens on their own and checks them: Help's support mail and its field
 * checks, Revenue's card dialogs, and the title and back button of three plain screens. `open`
 * runs each activity through setup and marks it as not the task root, and `type` fills an EditText
 * by id. The tests share no state beyond the activities each one creates.
 */
package com.brisalin.paki.pakitaxidriver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.ui.activity.HelpActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.PromotionsAndOffersActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.RatingAndReviewActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.RevenueActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.StatisticsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensC2Test {
    /**
     * Setup takes the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> open(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().get().also { shadowOf(it).setIsTaskRoot(false) } // started from Home

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun helpSendsTheTypedMail() {
        val help = open(HelpActivity::class.java)
        type(help, R.id.emailIdETSupport, "asha.rao@mail.example")
        type(help, R.id.subjectEtSupport, "Fare question")
        type(help, R.id.messageFieldEtSupport, "The fare looked too high.")
        help.findViewById<View>(R.id.supportSendMailBtn).performClick()
        // The send click starts a chooser, and the real mail intent is carried inside its
        // EXTRA_INTENT.
        val chooser = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        // Addressed to support, not to the driver's own address, which gets a copy.
        assertEquals(help.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("asha.rao@mail.example", mail.getStringArrayExtra(Intent.EXTRA_CC)!!.single())
        assertEquals("Fare question", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body is the message field's own text, which a device copies as the chooser starts.
        assertSame(help.findViewById<EditText>(R.id.messageFieldEtSupport).text, mail.getCharSequenceExtra(Intent.EXTRA_TEXT))
        // After sending, the subject field is expected to be empty, so the typed subject survives
        // only in the intent.
        assertEquals("", help.findViewById<EditText>(R.id.subjectEtSupport).text.toString())
    }

    @Test
    fun helpRefusesEachEmptyField() {
        val help = open(HelpActivity::class.java)
        // Pairs each field with its refusal text, in the order the screen checks them. Each turn
        // blanks one field while the earlier ones hold "filled" and the later ones are still
        // empty, so the toast proves that the first failing field is the one reported.
        for ((field, message) in listOf(R.id.emailIdETSupport to "Enter email Id", R.id.subjectEtSupport to "Enter subject field",
                R.id.messageFieldEtSupport to "Enter message field")) {
            // Spaces only, so a blank field must count as empty, not just a zero-length one.
            type(help, field, "  ")
            help.findViewById<View>(R.id.supportSendMailBtn).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // No chooser may start while any field is refused.
            assertNull(shadowOf(help).nextStartedActivity)
            // Fills this field so that the next turn fails on the following one.
            type(help, field, "filled")
        }
    }

    @Test
    fun revenueCardsOpenTheirOwnDialogs() {
        val revenue = open(RevenueActivity::class.java)
        // Each card is paired with the subtitle its dialog should show.
        for ((card, title) in listOf(R.id.revenue_totalKmDrivenCv to R.string.total_kilometer, R.id.revenue_receivedPaymentCv to R.string.received_payment)) {
            revenue.findViewById<View>(card).performClick()
            // The dialog this card just opened, not the one from the previous turn.
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(revenue.getString(title), dialog.findViewById<TextView>(R.id.revDialog_subTitleTv).text.toString())
            // Clicking the dialog's own view must dismiss it before the next card is tried.
            dialog.findViewById<View>(R.id.revenue_dialog).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun plainScreensShowTheirLayoutAndCloseOnBack() {
        // Each triple holds the screen, its title text and the id of its back button.
        val screens = listOf(Triple(PromotionsAndOffersActivity::class.java, R.string.promotions_and_offers, R.id.iv_back_from_promotionsAndOffers),
                Triple(RatingAndReviewActivity::class.java, R.string.rating_and_review, R.id.iv_back_from_ratingAndReview),
                Triple(StatisticsActivity::class.java, R.string.statistics, R.id.iv_back_from_statistics))
        for ((screen, title, back) in screens) {
            val activity = open(screen)
            val root = activity.findViewById<View>(android.R.id.content)
            // Collects every view under the content root that shows the title text; an empty list
            // means the layout lacks it.
            val titles = ArrayList<View>().also { root.findViewsWithText(it, activity.getString(title), View.FIND_VIEWS_WITH_TEXT) }
            // The simple name labels which screen failed.
            assertTrue(screen.simpleName, titles.isNotEmpty())
            activity.findViewById<View>(back).performClick()
            assertTrue(screen.simpleName, activity.isFinishing)
        }
    }
}
