/*
 * Checks the location permission and, when it is missing, starts the system request, whose answer
 * arrives in the activity's onRequestPermissionsResult.
 */
package com.brisalin.paki.pakitaxidriver.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.support.v4.app.ActivityCompat
import com.brisalin.paki.pakitaxidriver.constant.AppConstant

object PermissionUtil {

    /**
     * True when fine location is granted. Otherwise asks for it with
     * AppConstant.REQUEST_CODE_LOCATION and returns false.
     */
    fun checkRequestLocPermission(context: Context, activity: Activity): Boolean {
        if (TrackingHelper().isHaveLocationPermission(context)) {
            return true
        }
        ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                AppConstant.REQUEST_CODE_LOCATION)
        // False means only that a request is under way, not that the driver refused.
        return false
    }
}
