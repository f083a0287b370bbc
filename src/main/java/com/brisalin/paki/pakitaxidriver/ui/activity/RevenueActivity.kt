/*
 * Shows a revenue summary made of nine tappable cards plus a back icon. A click maps each card to
 * a fixed index from 0 to 8. openDialog uses that index to build a dialog from one shared layout,
 * changing only its subtitle string. No figures are computed or fetched here; each card shows only
 * a titled dialog.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.brisalin.paki.pakitaxidriver.R

import kotlinx.android.synthetic.main.activity_revenue.*

class RevenueActivity : BaseActivity(), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_revenue)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initControl() {
        iv_back_from_revenue.setOnClickListener(this)
        revenue_totalKmDrivenCv.setOnClickListener(this)
        revenue_receivedPaymentCv.setOnClickListener(this)
        revenue_pendingPaymentCv.setOnClickListener(this)
        revenue_cancelledPaymentCv.setOnClickListener(this)
        revenue_payableToPakiCv.setOnClickListener(this)
        revenue_totalBillCv.setOnClickListener(this)
        revenue_otherDetailCv.setOnClickListener(this)
        revenue_rewardFromPakiCv.setOnClickListener(this)
        revenue_detailEveryTripCv.setOnClickListener(this)

    }


    // The indices here must stay in step with the when in openDialog. For example, the total bill
    // card passes 5, which selects the total_bill string.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back_from_revenue -> onBackPressed()
            R.id.revenue_totalKmDrivenCv -> openDialog(0)
            R.id.revenue_receivedPaymentCv -> openDialog(1)
            R.id.revenue_pendingPaymentCv -> openDialog(2)
            R.id.revenue_cancelledPaymentCv -> openDialog(3)
            R.id.revenue_payableToPakiCv -> openDialog(4)
            R.id.revenue_totalBillCv -> openDialog(5)
            R.id.revenue_otherDetailCv -> openDialog(6)
            R.id.revenue_rewardFromPakiCv -> openDialog(7)
            R.id.revenue_detailEveryTripCv -> openDialog(8)
        }
    }

    private fun openDialog(itemPos: Int) {
        // revenue_layout is passed only so the inflated root gets proper layout parameters;
        // attachToRoot is false because the view belongs to the dialog.
        val dialogView = LayoutInflater.from(this@RevenueActivity).inflate(R.layout.received_payment_detail_dialog, revenue_layout, false)
        val builder = AlertDialog.Builder(this@RevenueActivity).setView(dialogView)
        // show() builds and displays the dialog at once, so the dialog settings and subtitle are
        // applied to a dialog already on screen.
        val alertDialog = builder.show()
        // Only outside touches are disabled; the dialog still closes by a tap on its own container
        // or by the back key.
        alertDialog.setCanceledOnTouchOutside(false)
        // The click listener is on the whole revenue_dialog container, so a tap anywhere inside
        // the dialog dismisses it.
        dialogView.findViewById<LinearLayout>(R.id.revenue_dialog).setOnClickListener { alertDialog.dismiss() }
        // An index outside 0 to 8 matches no branch and leaves the subtitle as the layout defines
        // it.
        when (itemPos) {
            0 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.total_kilometer)
            1 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.received_payment)
            2 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.pending_payment)
            3 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.cancelled_payment)
            4 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.payable_to_paki)
            5 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.total_bill)
            6 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.other_detail)
            7 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.reward_from_paki)
            8 -> dialogView.findViewById<TextView>(R.id.revDialog_subTitleTv).text = resources.getString(R.string.detail_of_every_trip)
        }
    }

}
