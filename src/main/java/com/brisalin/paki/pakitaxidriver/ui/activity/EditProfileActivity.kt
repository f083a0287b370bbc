/*
 * Shows the driver's stored profile picture, rating and name, and lets the driver replace the
 * picture. Tapping the edit icon checks read-storage permission and opens an image picker that
 * crops and compresses the image. The picked image comes back through onActivityResult, which
 * uploads it as multipart form data. On success the server's new picture path is saved to prefs
 * and loaded into the image view; on failure a general error is reported. The progress bar stays
 * visible while the upload runs.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.EditProfileResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.github.dhaval2404.imagepicker.ImagePicker
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_profile_edit.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditProfileActivity : BaseActivity(), View.OnClickListener {

    private var accept: Boolean = false
    private val pref = SharedPreferenceUtil.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {
        initUI()
    }

    private fun initUI() {
        // The stored value is a path on the media host, so it is appended to the base URL. A blank
        // path leaves the layout's default image, and the same icon fills in while loading and on
        // a load error.
        if (!pref.getDriverProfilePic().isBlank()) {
            Picasso.get().load("http://www.taxi-media.example/" + pref.getDriverProfilePic())
                .placeholder(R.mipmap.usermap_icon).error(R.mipmap.usermap_icon)
                .into(iv_profileImage_editProfile)
        }
        editProfile_driverRating.rating = pref.getAverageRating()
        editPro_driverNameTv.text = pref.getDriverName()
    }

    override fun initControl() {
        iv_back_from_editProfile.setOnClickListener(this)
        iv_editImage_editProfile.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back_from_editProfile -> onBackPressed()
            R.id.iv_editImage_editProfile -> {
                addProfilePicture()
            }
        }
    }

    /**
     * The language is sent as a plain-text part with the fixed value "English". The file goes in
     * the "driver_profile_pic" part under its own file name. The call runs on the io scheduler,
     * and both handlers run on the main thread, where they touch views.
     */
    private fun hitEditProfileApi(profilePicUri: Uri) {
        showProgressBar(true)
        val authToken = SharedPreferenceUtil.getInstance(this).getAccessToken()
        val languageCode =
            RequestBody.create(MediaType.parse("text/plain"), "English")
        // Only the Uri's path is used, read as a local file path.
        val file = File(profilePicUri.path)
        val fileBody = MultipartBody.Part.createFormData(
            "driver_profile_pic", file.name,
            RequestBody.create(MediaType.parse("image/*"), file)
        )
        apiService.editProfile(authToken, languageCode, fileBody)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                editProfileApiResponseSuccess(it)
            }, {
                editProfileApiResponseFailure(it)
            })
    }

    /**
     * Saves the returned picture path to prefs, then reloads the view from that saved value. A
     * null response, inner response or path throws at the non-null assertions.
     */
    private fun editProfileApiResponseSuccess(response: EditProfileResponse?) {
        showProgressBar(false)
        pref.setDriverProfilePic(response!!.response!!.driver_profile_pic!!)
        if (!pref.getDriverProfilePic().isBlank()) {
            Picasso.get().load("http://www.taxi-media.example/" + pref.getDriverProfilePic())
                .into(iv_profileImage_editProfile)
        }
        // Raises the edit icon above its siblings so it stays drawn over the reloaded picture.
        iv_editImage_editProfile.bringToFront()
    }

    private fun editProfileApiResponseFailure(throwable: Throwable?) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, editProfileLayout, throwable!!)
    }

    private fun showProgressBar(status: Boolean) {
        editProfilePB.visibility = if (status) View.VISIBLE else View.GONE
    }

    private var currentImageFile: File? = null
    private var profilePicUri: Uri? = null

    /**
     * When permission is missing, a request is started and the picker does not open on this tap.
     */
    private fun addProfilePicture() {
        if (isReadStoragePermissionGranted()) {
            callImagePickerDialog()
        }
    }

    /**
     * Below API 23 (M) this returns true at once, since permissions are granted at install. From M
     * on it checks READ_EXTERNAL_STORAGE; if that is missing, it asks for it with request code 3
     * and returns false.
     */
    fun isReadStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.v("tag", "Permission is granted1")
                return true
            } else {
                Log.v("tag", "Permission is revoked1")
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    3
                )
                return false
            }
        } else {
            Log.v("tag", "Permission is granted1")
            return true
        }
    }

    /**
     * Works like the read check but for WRITE_EXTERNAL_STORAGE with request code 2. When the
     * permission is already granted, it also opens the image picker itself before returning true.
     */
    fun isWriteStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                callImagePickerDialog()
                true
            } else {
                Log.v("tag", "Permission is revoked2")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    2
                )
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("tag", "Permission is granted2")
            true
        }
    }

    /**
     * Starts the picker library's flow with cropping, a compression limit of 1024 and a 1080 x
     * 1080 maximum result size. The result comes back to onActivityResult.
     */
    private fun callImagePickerDialog() {
        ImagePicker.with(this).crop().compress(1024)
            .maxResultSize(1080, 1080).start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result that carries an image goes on. A cancel, the picker's error result or a
        // result without data stops here.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            return
        }

        // The request code is not checked, so any OK result with data counts as the picked image.
        // Its path is parsed back into a Uri for the upload.
        profilePicUri = Uri.parse(data.data!!.path)
        profilePicUri?.let {
            hitEditProfileApi(it)
        }
    }


}
