/*
 * Handles the reject button of a request dialog. It closes the dialog first. An event request
 * (type 2) is then only recorded as rejected in local prefs, while a booking request (type 3) goes
 * through the activity's reject API.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.support.v7.app.AlertDialog
import android.view.View

internal class BookingRejectClickListener(
    private val dialog: AlertDialog,
    private val homeActivity: HomeActivity,
    private val notificationType: Int
) : View.OnClickListener {
	override fun onClick(view: View) {
		dialog.dismiss()
        // Any other type only closes the dialog.
        when (notificationType) {
            // event request
            2 -> {
                homeActivity.prefs.setBookingRejectedStatus(true)
                homeActivity.prefs.setBookingDialogShownStatus(false)
            }

            // booking request
            3 -> {
                homeActivity.hitRejectBookingAPI()
            }
        }
	}
}
