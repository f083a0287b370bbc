/*
 * Logs debug text under one tag; null logs as "null".
 */
package com.brisalin.paki.pakitaxidriver.util

import android.util.Log

object LogUtils {

    private const val TAG = "PakiTaxiDriver"

    fun log(message: String?) {
        Log.d(TAG, message.toString())
    }
}
