package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.DialogInterface

internal object NoGpsDialogCancelListener : DialogInterface.OnClickListener {
	override fun onClick(di: DialogInterface, i: Int) {
		// cancel() runs any cancel listener; dismiss() then makes sure the dialog is closed.
		di.cancel()
		di.dismiss()
	}
}
