/*
 * Robolectric test of changing the profile picture: the first tap only asks for storage
 * permission, then after it is granted the picker's cancelled, error and empty results must upload
 * nothing, while a real image file is uploaded, saved in prefs as a path and served back byte for
 * byte.
 */
package com.brisalin.paki.pakitaxidriver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import com.brisalin.paki.pakitaxidriver.TestSupport.waitUntil
import com.brisalin.paki.pakitaxidriver.ui.activity.EditProfileActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    /**
     * Fixed PNG bytes, written as the picked file and compared with what the media server returns.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT)

    @Test
    fun pickedPictureIsUploadedAndServedBack() {
        TestSupport.verifiedDriver()
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val edit = activity.findViewById<View>(R.id.iv_editImage_editProfile)
        edit.performClick() // no storage permission yet: only asked for
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(3, shadowOf(activity).nextStartedActivityForResult.requestCode) // the permission request, no picker

        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        edit.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        // The picker's error result (ImagePicker.RESULT_ERROR, 64, with its message) and an OK result without data upload nothing.
        shadowOf(activity).receiveResult(pick.intent, 64, Intent().putExtra("extra.error", "Failed to crop image"))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null)
        // The hidden progress bar shows none of the three results above started an upload.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editProfilePB).visibility)
        val file = File(activity.cacheDir, "picked.png").apply { writeBytes(png) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload is asynchronous; the prefs path turns non-blank only once the server has
        // answered.
        waitUntil("upload") { TestSupport.prefs().driverProfilePic.isNotBlank() }
        val path = TestSupport.prefs().driverProfilePic
        // The stored path is relative to the media host, and its download must equal the picked
        // bytes.
        assertArrayEquals(png, URL("http://www.taxi-media.example/$path").readBytes())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editProfilePB).visibility)
    }
}
