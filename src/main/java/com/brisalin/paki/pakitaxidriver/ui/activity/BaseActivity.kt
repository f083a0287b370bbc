/*
 * Gives screens a common base: subclasses supply init and initControl and call them from their own
 * onCreate, while this class wraps the context for Calligraphy, lazily builds the API client, logs
 * permission and activity results, and makes Back at the task root need two presses to exit.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.connection.ApiServices
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.util.RetrofitUtil

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

abstract class BaseActivity : AppCompatActivity() {

    /**
     * True only between a first Back at the task root and the end of
     * AppConstant.BACK_PRESS_TIME_INTERVAL; a second press in that window exits.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * Built from RetrofitUtil on first access and then reused for the life of this activity
     * instance.
     */
    val apiService: ApiServices by lazy {
        RetrofitUtil.apiService()
    }

    companion object {
        /**
         * Lives in the companion, so every subclass logs under the base class's simple name, not
         * its own.
         */
        var TAG: String? = BaseActivity::class.simpleName
    }

    abstract fun init(savedInstanceState: Bundle?)
    abstract fun initControl()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "onRequestPermissionsResult requestCode: $requestCode")
        for (i in permissions.indices) {
            Log.d(TAG, "onRequestPermissionsResult permissions[" + i + "] : " + permissions[i])
        }
        for (i in permissions.indices) {
            Log.d(TAG, "onRequestPermissionsResult grantResults[" + i + "] : " + grantResults[i])
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult requestCode: $requestCode")
        Log.d(TAG, "onActivityResult resultCode: $resultCode")
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Put in before super runs, so the saved bundle always holds at least this one fixed pair.
        outState.putString(
            "WORKAROUND_FOR_BUG_19917_KEY",
            "WORKAROUND_FOR_BUG_19917_VALUE"
        )
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // Fragments on the back stack are popped first; only with none left and at the task root
        // does the rule apply: first press shows the toast, a second within the interval finishes.
        if (fragmentManager.backStackEntryCount > 0)
            super.onBackPressed()
        else if (isTaskRoot) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed()
                return
            }
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, getString(R.string.back_press_exit_line), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, AppConstant.BACK_PRESS_TIME_INTERVAL)
        } else
            super.onBackPressed()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }
}
