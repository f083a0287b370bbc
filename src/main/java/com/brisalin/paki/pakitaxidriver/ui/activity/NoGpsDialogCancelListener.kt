/*
 * Dialog button handler that cancels and then dismisses the dialog, whichever button was pressed.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.DialogInterface

internal object NoGpsDialogCancelListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.cancel()
		dialog.dismiss()
	}
}
