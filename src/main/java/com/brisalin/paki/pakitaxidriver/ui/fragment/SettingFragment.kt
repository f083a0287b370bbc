/*
 * Settings screen with three tap targets: app settings opens AppSettingActivity, the menu icon
 * opens the host HomeActivity's navigation drawer, and the report row pushes a ReportFragment.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.ui.activity.AppSettingActivity
import com.brisalin.paki.pakitaxidriver.ui.activity.HomeActivity

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class SettingFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * Every lookup goes through view!!, so this is only called from onViewCreated, after the
     * layout is inflated.
     */
    private fun initControls() {
        view!!.findViewById<LinearLayout>(R.id.layout_app_settings).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_menu_settings).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.reportLayout).setOnClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_app_settings -> {
                startActivity(Intent(context, AppSettingActivity::class.java))
            }
            R.id.iv_menu_settings -> {
                // The drawer is looked up in the activity and not in this fragment, and opening at
                // START slides it in from the leading edge.
                val drawer = (activity as HomeActivity).findViewById<View>(R.id.drawer_layout) as DrawerLayout
                drawer.openDrawer(GravityCompat.START)
            }
            R.id.reportLayout -> {
                launchFragment(ReportFragment())
            }
        }
    }

    /**
     * The new fragment replaces whatever is in the drawer_layout container. Because the
     * transaction goes on the back stack, popping it, as ReportFragment does, brings this settings
     * screen back.
     */
    private fun launchFragment(fragment: Fragment) {
        val fragmentManager = fragmentManager
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        fragmentTransaction.replace(R.id.drawer_layout, fragment).addToBackStack(null)
        fragmentTransaction.commit()
    }
}// Required empty public constructor
