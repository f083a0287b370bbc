/*
 * Covers what happens at start. The language screen leads to login, or straight to Home for a
 * stored login, and the app's onCreate must leave uncaught errors reaching the handler already in
 * place. Prefs are reset before each test, so a stored login never carries over.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.LangaugeSelectionActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun freshPrefs() = TestSupport.freshPrefs()

    @Test
    fun proceedOpensLogin() {
        val activity = Robolectric.buildActivity(LangaugeSelectionActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tv_proceed).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedLoginGoesStraightHome() {
        // Set before the activity is built, so it is read at creation with no click needed.
        TestSupport.prefs().isLoggedIn = true
        val activity = Robolectric.buildActivity(LangaugeSelectionActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // Both flags together make Home replace the task, so back cannot return to the language
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }

    @Test
    fun uncaughtErrorsReachTheHandlerInPlace() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val seen = ArrayList<Throwable>()
        try {
            // Android puts its crash handler in place before the app starts.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
            // onCreate runs after the test's handler is set, so whatever it installs must still
            // let errors reach that handler.
            TestSupport.app.onCreate()
            // The thread's uncaught handler runs before the thread ends, and join waits for that
            // end, so the list is filled by the next line.
            Thread { throw IllegalStateException("broken") }.apply { start(); join() }
            assertEquals(listOf("broken"), seen.map { it.message })
        } finally {
            // Restores the JVM-wide handler so that later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
