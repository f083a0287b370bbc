/*
 * Ride screen for reaching the destination that switches between two states: a passenger detail
 * panel, and a new ride panel with four action icons. The arrive and cancel ride buttons move
 * between these states. The cancel button opens a confirm dialog that, when accepted, restarts
 * HomeActivity as a new task. Every view lookup goes through the fragment's inflated view, so the
 * helpers only work after onCreateView.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity

/**
 * A simple [Fragment] subclass.
 *
 */
class OnDestinationFragment : Fragment(),View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_on_destination, container, false)
    }


    /**
     * Controls are wired here and not in onCreateView, because the helpers read the fragment's
     * view and it exists only after onCreateView returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initControls()
        // Clears the static HomeActivity notification flag each time this fragment's activity is
        // created.
        HomeActivity.firebaseNotifStatus = false
    }

    private fun initControls() {
        // The detail state is forced first, so the screen starts in it whatever the layout XML
        // sets.
        restoreBookingLayout()
        view!!.findViewById<TextView>(R.id.btn_arrive_onDestination).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_cancel_onDestination).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.btn_cancelRide_onDestination).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.btn_arrive_onDestination -> {
                showNewBookingLayout()
            }
            R.id.btn_cancelRide_onDestination ->{
                restoreBookingLayout()
            }
            R.id.btn_cancel_onDestination ->{
                // The dialog layout is inflated with no parent, because the dialog attaches it
                // through setView.
                val dialogView = LayoutInflater.from(context).inflate(R.layout.cancel_booking_dialog_layout,null)
                val cancelAlertDialog = AlertDialog.Builder(context!!)
                        .setView(dialogView)
                        .show()
                // Touching outside the dialog does not close it, so the driver has to pick one of
                // its two buttons.
                cancelAlertDialog.setCanceledOnTouchOutside(false)

                dialogView.findViewById<TextView>(R.id.btn_cancellation_reject).setOnClickListener {

                    cancelAlertDialog.dismiss()
                }

                dialogView.findViewById<TextView>(R.id.btn_cancellation_accept).setOnClickListener {

                    // The dialog is dismissed before the activity switch, so it is no longer
                    // attached to the task that is about to be cleared.
                    cancelAlertDialog.dismiss()
                    val intent = Intent(activity,HomeActivity::class.java)
                    // NEW_TASK with CLEAR_TASK removes every activity in the current task, so
                    // HomeActivity ends up alone and Back cannot return to this ride screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                }

            }
        }
    }

    /**
     * This is the exact inverse of restoreBookingLayout over the same six views: the detail panel
     * is hidden and the new ride panel and its four icons are shown.
     */
    private fun showNewBookingLayout() {
        view!!.findViewById<LinearLayout>(R.id.layout_user_detail).visibility=View.GONE
        view!!.findViewById<LinearLayout>(R.id.layout_newRide_onDestination).visibility=View.VISIBLE

        view!!.findViewById<ImageView>(R.id.iv_currentLocation).visibility=View.VISIBLE
        view!!.findViewById<ImageView>(R.id.iv_destination).visibility=View.VISIBLE
        view!!.findViewById<ImageView>(R.id.iv_call).visibility=View.VISIBLE
        view!!.findViewById<ImageView>(R.id.iv_message).visibility=View.VISIBLE
    }

    /**
     * The detail panel is shown, and the new ride panel and the four icons are hidden with GONE,
     * so they take no layout space.
     */
    private fun restoreBookingLayout() {
        view!!.findViewById<LinearLayout>(R.id.layout_user_detail).visibility=View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.layout_newRide_onDestination).visibility=View.GONE

        view!!.findViewById<ImageView>(R.id.iv_currentLocation).visibility=View.GONE
        view!!.findViewById<ImageView>(R.id.iv_destination).visibility=View.GONE
        view!!.findViewById<ImageView>(R.id.iv_call).visibility=View.GONE
        view!!.findViewById<ImageView>(R.id.iv_message).visibility=View.GONE
    }

}// Required empty public constructor
