/*
 * Lets a new driver either submit or skip profile creation; both paths record the choice in a
 * static flag and open HomeActivity as a fresh task.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R

import kotlinx.android.synthetic.main.activity_create_profile.*

class CreateProfileActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Held in the companion, so the "yes"/"no" value outlives this screen and stays readable
         * after it is cleared from the task.
         */
        var skipedProfileCreation: String = "no"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_profile)
        init(savedInstanceState)
        initControl()
    }

    override fun initControl() {
        tv_submit.setOnClickListener(this)
        tv_skip.setOnClickListener(this)
        iv_back_create_profile.setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when (p0!!.id) {
            R.id.tv_submit -> {
                skipedProfileCreation = "no"

                Intent(this@CreateProfileActivity, HomeActivity::class.java).also {
                    // CLEAR_TASK with NEW_TASK empties the task first, so Back from HomeActivity
                    // cannot return here.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    startActivity(it)
                }
            }

            R.id.tv_skip -> {
                skipedProfileCreation = "yes"

                Intent(this@CreateProfileActivity, HomeActivity::class.java).also {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    startActivity(it)
                }
            }

            R.id.iv_back_create_profile -> {
                // Goes through BaseActivity.onBackPressed, so at the task root it takes two
                // presses to leave.
                onBackPressed()
            }

        }
    }

    override fun init(savedInstanceState: Bundle?) {
    }
}
