/*
 * Abstract base for fragments: each subclass must provide the two setup hooks, and results from
 * started activities and permission requests are logged under one shared tag after the framework's
 * default handling runs.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.content.Intent
import android.support.v4.app.Fragment
import android.util.Log

abstract class BaseFragment : Fragment() {

    companion object {
        /**
         * The tag comes from this base class, so subclasses log under the same simple name and not
         * their own.
         */
        val TAG = BaseFragment::class.simpleName!!
    }

    /**
     * This base never calls either hook, so each subclass decides when they run and in what order.
     */
    abstract fun initControl()
    abstract fun init()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG,"onActivityResult requestCode: $requestCode")
        Log.d(TAG,"onActivityResult resultCode: $resultCode")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG,"onRequestPermissionsResult requestCode: $requestCode")

        // Each requested permission is logged with its index, so it can be matched with the grant
        // result logged under the same index.
        for (i in permissions.indices)
            Log.d(TAG,"onRequestPermissionsResult permissions[$i] : ${permissions[i]}")
        for (i in permissions.indices)
            Log.d(TAG,"onRequestPermissionsResult grantResults[$i] : ${grantResults[i]}")
    }
}
