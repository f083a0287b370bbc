/*
 * Runs whenever the booking dialog is dismissed, by any path. It stops the countdown timer, then
 * marks in prefs that the request was rejected and that the dialog is no longer shown.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.DialogInterface

internal class BookingDialogDismissListener(
    private val timer: BookingTimer,
    private val homeActivity: HomeActivity,
    private val notificationType: Int
) :
    DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface?) {
		timer.cancel()
		homeActivity.prefs.setBookingRejectedStatus(true)
		homeActivity.prefs.setBookingDialogShownStatus(false)
	}
}
