/*
 * Closes the cancel-booking dialog when the view it is set on is clicked.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.support.v7.app.AlertDialog
import android.view.View

internal class CancelBookingDialogCloseListener(private val cancelAlertDialog: AlertDialog) :
	View.OnClickListener {

    override fun onClick(view: View) {
		cancelAlertDialog.dismiss()
	}
}
