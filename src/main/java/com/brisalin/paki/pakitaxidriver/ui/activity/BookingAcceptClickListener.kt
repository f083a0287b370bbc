/*
 * Handles the accept button of a request dialog. It closes the dialog and clears every
 * notification the app has posted, then hands the request to the activity by type: an event (2)
 * goes to a socket call and a booking (3) goes to an API call.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.app.NotificationManager
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.View

internal class BookingAcceptClickListener(
    private val dialog: AlertDialog,
    private val homeActivity: HomeActivity,
    private val notificationType: Int
) : View.OnClickListener {
	override fun onClick(view: View) {
		dialog.dismiss()
        val notificationManager =
            homeActivity.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        // Any other type only closes the dialog and clears notifications.
        when (notificationType) {
            // event request
            2 -> {
                homeActivity.hitAcceptEventSocket()
            }

            // booking request
            3 -> {
                homeActivity.hitAcceptBookingAPI()
            }
        }
	}
}
