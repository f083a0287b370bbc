/*
 * Entry screen that sends a driver who is already logged in straight to HomeActivity with the back
 * stack cleared, and otherwise offers a proceed button that opens LoginActivity. Each onResume
 * builds a GPSTracker for this activity, and each onPause builds another and calls stopUsingGPS on
 * it.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.util.GPSTracker
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import kotlinx.android.synthetic.main.activity_langauge_selection.*

class LangaugeSelectionActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_langauge_selection)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.white)
            // light status bar: dark icons on the white background
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        init(savedInstanceState)
        initControl()
    }

    override fun onResume() {
        super.onResume()
        GPSTracker(this, this)
    }


    override fun init(savedInstanceState: Bundle?) {
        if (SharedPreferenceUtil.getInstance(this).isLoggedIn()) {
            // The new task replaces this screen, yet onCreate still goes on to wire the proceed
            // button.
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    override fun initControl() {
        tv_proceed.setOnClickListener(this)
    }

    override fun onPause() {
        super.onPause()
        GPSTracker(this, this).stopUsingGPS()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_proceed -> {
                // No flags are set, so Back from login returns to this screen.
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

    }

}
