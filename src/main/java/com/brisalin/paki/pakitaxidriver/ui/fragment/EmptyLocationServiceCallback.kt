/*
 * Singleton location callback that ignores every update, null coordinates included, for use where
 * a callback is required.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import com.brisalin.paki.pakitaxidriver.service.LocationUpdateService

object EmptyLocationServiceCallback:LocationUpdateService.LocationServiceCallback {

    override fun onLocationChanged(latitude: Double?, longitude: Double?) {
    }
}
