/*
 * Click listener that first dismisses the payment dialog and then asks the OnRideFragment to end
 * the rental ride through its API call.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.support.v7.app.AlertDialog
import android.view.View

class PaymentConfirmClickListener(private val dialog: AlertDialog , private val fragment: OnRideFragment):View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        fragment.callEndRideRentalApi()
    }

}
