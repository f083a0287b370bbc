package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.widget.ProgressBar

import com.brisalin.paki.pakitaxidriver.R

internal class BookingTimer(
    private val dialog: AlertDialog,
    millisInFuture: Long,
    countDownInterval: Long,
    private val homeActivity: HomeActivity,
    private val notificationType: Int
) : CountDownTimer(millisInFuture, countDownInterval) {

	/**
	 * When time runs out, the dialog closes and the request is rejected as the reject button does:
	 * an event request (type 2) only in local prefs, a booking request (type 3) through the API.
	 */
	override fun onFinish() {
		dialog.dismiss()
        if (notificationType == 3) homeActivity.hitRejectBookingAPI()
	}

	override fun onTick(millisUntilFinished: Long) {
		// Adds 10 per tick, capped at 100, so the bar fills after ten ticks. For example, a 1000
		// ms interval fills it in 10 s.
		if (dialog.findViewById<ProgressBar>(R.id.bookingDialogTimerPB)!!.progress < 100) {
			val timerBar = dialog.findViewById<ProgressBar>(R.id.bookingDialogTimerPB)!!
			timerBar.progress =
					timerBar.progress + 10
		}
	}
}
