package com.brisalin.paki.pakitaxidriver

import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.ui.activity.LangaugeSelectionActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun proceedOpensLogin() {
        val activity = Robolectric.buildActivity(LangaugeSelectionActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tv_proceed).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
