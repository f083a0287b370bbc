/*
 * A screen whose only control is the back icon, which behaves like the system back button; init
 * sets nothing up.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R

import kotlinx.android.synthetic.main.activity_statistics.*

class StatisticsActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initControl() {
        iv_back_from_statistics.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // v is nullable, so a null view matches no branch and is ignored.
        when (v?.id) {
            R.id.iv_back_from_statistics -> {
                onBackPressed()
            }
        }
    }
}
