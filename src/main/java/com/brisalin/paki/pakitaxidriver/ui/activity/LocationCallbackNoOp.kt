/*
 * A location-service callback that ignores every latitude and longitude it receives.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import com.brisalin.paki.pakitaxidriver.service.LocationUpdateService

internal object LocationCallbackNoOp : LocationUpdateService.LocationServiceCallback {
	override fun onLocationChanged(latitude: Double?, longitude: Double?) {
	}
}
