/*
 * Shows a static promotions screen whose only behaviour is a back icon that closes it through
 * onBackPressed. The layout is set before initControl runs so the synthetic view reference exists.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R

import kotlinx.android.synthetic.main.activity_promotions_and_offers.*

class PromotionsAndOffersActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotions_and_offers)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initControl() {
        iv_back_from_promotionsAndOffers.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The safe call means a null view matches no branch and is ignored.
        when (v?.id) {
            R.id.iv_back_from_promotionsAndOffers -> {
                onBackPressed()
            }
        }
    }
}
