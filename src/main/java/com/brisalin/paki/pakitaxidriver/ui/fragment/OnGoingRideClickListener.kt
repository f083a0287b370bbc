/*
 * Click listener that starts HomeActivity from the given activity using a plain intent with no
 * flags, so HomeActivity is pushed on top of the current back stack.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View

import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity

class OnGoingRideClickListener(private val activity: FragmentActivity):View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, HomeActivity::class.java)
        activity.startActivity(intent)
    }

}
