package com.brisalin.paki.pakitaxidriver.util

import android.content.Context
import android.location.Geocoder
import java.io.IOException
import java.util.Locale

object MapUtil {

    /**
     * Metres a driver may stray from the drawn route before a new one is requested.
     */
    const val MIN_DISTANCE_FOR_DRAW_NEW_PATH = 50f

    /**
     * The first address line for the point, or "" when the geocoder knows none or can't be
     * reached.
     */
    fun latLngToAddress(context: Context, latitude: Double, longitude: Double): String {
        return try {
            Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
                    ?.firstOrNull()?.getAddressLine(0) ?: ""
        } catch (e: IOException) {
            ""
        }
    }
}
