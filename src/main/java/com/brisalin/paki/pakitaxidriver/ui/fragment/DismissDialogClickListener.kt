/*
 * Click listener that dismisses the AlertDialog it was built with, whichever view was clicked.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.support.v7.app.AlertDialog
import android.view.View

class DismissDialogClickListener(private val cancelAlertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        cancelAlertDialog.dismiss()
    }
}
