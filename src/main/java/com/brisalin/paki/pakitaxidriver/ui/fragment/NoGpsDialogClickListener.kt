/*
 * Dialog button listener that cancels and then dismisses the dialog that sent the click, for any
 * button index.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.content.DialogInterface

object NoGpsDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.cancel()
        di.dismiss()
    }

}
