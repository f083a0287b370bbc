/*
 * Checks that both skip and submit on the create-profile screen open Home as a fresh task and set
 * the static skipedProfileCreation flag to their own value.
 */
package com.brisalin.paki.pakitaxidriver

import android.content.Intent
import android.view.View
import com.brisalin.paki.pakitaxidriver.ui.activity.CreateProfileActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateProfileTest {
    @Test
    fun submitAndSkipOpenHomeWithTheSkipFlag() {
        for ((button, flag) in listOf(R.id.tv_skip to "yes", R.id.tv_submit to "no")) {
            // A new activity per button, so each pass reads only the intent its own click started;
            // since the flag is static, the second pass also proves it is overwritten.
            val activity = Robolectric.buildActivity(CreateProfileActivity::class.java).setup().get()
            activity.findViewById<View>(button).performClick()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(HomeActivity::class.java.name, next.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
            assertEquals(flag, CreateProfileActivity.skipedProfileCreation)
        }
    }
}
