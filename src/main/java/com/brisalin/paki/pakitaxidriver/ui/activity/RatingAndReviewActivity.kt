/*
 * Shows a rating and review screen whose post button and back icon are both wired to this
 * activity's click handler. init is empty, so nothing is loaded into the screen here.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R

import kotlinx.android.synthetic.main.activity_rating_and_review.*

class RatingAndReviewActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating_and_review)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initControl() {
        btn_post_ratingAndReviewActivity.setOnClickListener(this)
        iv_back_from_ratingAndReview.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The post button and the back icon behave identically: each only calls onBackPressed,
            // so either one closes the screen.
            R.id.btn_post_ratingAndReviewActivity -> {
                onBackPressed()
            }
            R.id.iv_back_from_ratingAndReview -> {
                onBackPressed()
            }
        }
    }
}
