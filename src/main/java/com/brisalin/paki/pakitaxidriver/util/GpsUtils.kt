package com.brisalin.paki.pakitaxidriver.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.support.v7.app.AlertDialog
import com.brisalin.paki.pakitaxidriver.constant.AppConstant

class GpsUtils(private val context: Context, private val activity: Activity) {

    /**
     * When no location provider is on, asks to open the location settings. The screen gets the
     * answer in onActivityResult with AppConstant.GPS_REQUEST.
     */
    fun checkGPSAvailability() {
        if (!TrackingHelper().isLocationProviderEnabled(context)) {
            AlertDialog.Builder(activity)
                    .setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setPositiveButton("Yes") { _, _ ->
                        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), AppConstant.GPS_REQUEST)
                    }
                    .setNegativeButton("No", null)
                    .show()
        }
    }
}
