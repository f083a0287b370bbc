/*
 * Runs the Settings and Report fragments inside HomeActivity for a verified driver, reaching them
 * through the drawer. Each test must call openSettings first, since it is what sets `home`.
 * `click` then advances the main looper and the drawer's scroll, so each click's effects are in
 * place before the next assertion. Reports go to the backend, and one test hooks RxJava to check
 * an answer that arrives after the driver has left.
 */
package com.brisalin.paki.pakitaxidriver

import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.EditText
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.AppSettingActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.fragment.ReportFragment
import com.brisalin.paki.pakitaxidriver.ui.fragment.SettingFragment
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsReportTest {
    /**
     * Set only by openSettings.
     */
    private lateinit var home: HomeActivity

    private fun click(id: Int) {
        home.findViewById<View>(id).performClick()
        // Robolectric draws no frames, and drawing is what slides the drawer: run both to the end.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer().computeScroll() }
    }

    /** Home as a verified driver leaves it, with Settings chosen from the drawer. */
    private fun openSettings() {
        TestSupport.verifiedDriver()
        home = TestSupport.startHome()
        click(R.id.iv_menu_homeToolbar)
        click(R.id.tv_settings)
    }

    private fun drawer() = home.findViewById<DrawerLayout>(R.id.drawer_layout)

    /**
     * The last fragment in the manager's list, which is the one most recently added.
     */
    private fun shownFragment() = home.supportFragmentManager.fragments.last()

    private fun report(text: String) {
        home.findViewById<EditText>(R.id.reportDiscriptET).setText(text)
        click(R.id.submitReport)
    }

    @Test
    fun settingsEntriesOpenTheirScreens() {
        openSettings()
        assertTrue(shownFragment() is SettingFragment)
        // Home's own toolbars are hidden while Settings is shown.
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_toolbars).visibility)
        click(R.id.layout_app_settings)
        // The app settings entry leaves Home for its own activity instead of swapping in a
        // fragment.
        assertEquals(AppSettingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        click(R.id.iv_menu_settings)
        // The menu icon on Settings opens the drawer again.
        assertTrue(drawer().isDrawerOpen(GravityCompat.START))
        click(R.id.reportLayout)
        assertTrue(shownFragment() is ReportFragment)
    }

    @Test
    fun writtenReportIsSent() {
        openSettings()
        click(R.id.reportLayout)
        report("The rider left a bag in the car")
        waitUntil("report sent") { ShadowToast.getTextOfLatestToast() == "Report Sent to Admin Successfully" }
        // Runs what the answer left queued, such as the switch back to Settings, before the
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shownFragment() is SettingFragment)
    }

    @Test
    fun leavingBeforeTheAnswerDropsIt() {
        openSettings()
        click(R.id.reportLayout)
        val errors = ArrayList<Throwable>()
        val answered = CountDownLatch(1)
        // The answer is handed from an io thread to the main looper; Rx reports what it can't deliver.
        RxJavaPlugins.setScheduleHandler { if (Looper.myLooper() == null) answered.countDown(); it }
        // Collects the errors Rx could not deliver; the test expects none.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            home.findViewById<EditText>(R.id.reportDiscriptET).setText("The rider left a bag in the car")
            // A bare performClick, not click(), so the main looper is not idled and the answer
            // stays queued.
            home.findViewById<View>(R.id.submitReport).performClick()
            assertTrue(answered.await(20, TimeUnit.SECONDS))
            // The driver goes back before the main looper gets to the answer.
            home.findViewById<View>(R.id.back_from_report).performClick()
            // Applies the back navigation now, so the report fragment is gone before the queued
            // answer runs on the next line.
            home.supportFragmentManager.executePendingTransactions()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shownFragment() is SettingFragment)
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // RxJava hooks are global to the JVM, so they are reset even when an assertion fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun emptyReportIsRefusedAndBlankOneGetsTheServersAnswer() {
        openSettings()
        click(R.id.reportLayout)
        report("")
        // The empty text is refused at once by the app, with no wait for a request.
        assertEquals("Enter report to submit!!", ShadowToast.getTextOfLatestToast())
        // Spaces pass the local check, which looks only at emptiness, so the driver sees the
        // backend's refusal instead.
        report("   ")
        waitUntil("server refusal") { ShadowToast.getTextOfLatestToast() == "Please describe the problem" }
        assertTrue(shownFragment() is ReportFragment)
        // After the refusal the screen stays on Report, with its progress bar hidden again.
        assertEquals(View.GONE, home.findViewById<View>(R.id.reportPb).visibility)
    }
}
