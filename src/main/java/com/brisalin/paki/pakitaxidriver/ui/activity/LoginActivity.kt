/*
 * Signs a driver in by mobile number and then opens OTPVerificationActivity. A Firebase Instance
 * ID token is requested at start. Tapping continue validates the number, checks connectivity and
 * the stored coordinates, then sends driverSignup on an IO thread. On success the response fields
 * are written to SharedPreferenceUtil; on failure a toast is shown and ErrorUtil handles the
 * error. Location work runs alongside: permission and GPS checks in onResume and in the permission
 * and activity result callbacks, each leading to getLocation.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.response.DriverSignUpResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.GPSTracker
import com.brisalin.paki.pakitaxidriver.util.GpsUtils
import com.brisalin.paki.pakitaxidriver.util.PermissionUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.brisalin.paki.pakitaxidriver.util.ValidationUtils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.hbb20.CountryCodePicker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.NetworkUtils
import unnamed.isValidMobile
import unnamed.showShortToast

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Only permission results with this request code are handled in onRequestPermissionsResult.
     */
    private val REQUEST_PERMISSION_LOCATION = 10

    /**
     * Holds this text until getFirebaseToken's success callback overwrites it, and doLogin sends
     * whatever value is current, so a tap before the callback sends this text.
     */
    private var updatedDeviceToken = "firebase token will be updated here"

    private lateinit var tvCountryCode:TextView
    /**
     * Resolved on first use rather than at construction, so getInstance receives the activity once
     * it is set up.
     */
    val prefs:SharedPreferenceUtil by lazy{SharedPreferenceUtil.getInstance(this)}


    /**
     * Runs every time the screen returns. The GPS check and location fetch run only when
     * checkRequestLocPermission reports true.
     */
    override fun onResume() {
        super.onResume()
        if (PermissionUtil.checkRequestLocPermission(this,this)){
            GpsUtils(this,this).checkGPSAvailability()
            getLocation()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Status bar colour needs API 21; the light-status-bar flag asks for dark icons against
        // the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this,R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR}
        init(savedInstanceState)
        initControl()
    }

    /**
     * Only constructs a GPSTracker and keeps no reference to it.
     */
    fun getLocation(){
        GPSTracker(this,this)
    }
    override fun init(savedInstanceState:Bundle?) {
        // The picker's inner TextView is kept so doLogin can read the selected code as displayed
        // text. init must run before any click because tvCountryCode is lateinit.
        tvCountryCode=findViewById<CountryCodePicker>(R.id.ccp).textView_selectedCountry
        tvCountryCode.textSize = 15.0f
    }

    override fun onPause() {
        super.onPause()
        // No tracker is stored, so a new instance is constructed only to call stopUsingGPS.
        GPSTracker(this,this).run {
            this.stopUsingGPS()
        }
    }


    override fun initControl() {
        // The token request is asynchronous, and starting it here gives it until the first tap to
        // complete.
        getFirebaseToken()
        findViewById<TextView>(R.id.tv_continue).setOnClickListener(this)
    }

    private fun getFirebaseToken() {
        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(instanceIdResult:InstanceIdResult) {
                         // Only success is handled; on failure updatedDeviceToken keeps its
                         // previous value.
                         updatedDeviceToken = instanceIdResult.token
                    }
                })
    }

    override fun onClick(v:View) {
        when(v.id){
            R.id.tv_continue ->{
                if (isValidInput() && NetworkUtils.isInternetAvailable(this)) {
                    // Stored coordinates are strings, and the code treats "0.0" in either one as
                    // no location, so login waits until both differ. Otherwise a fresh location
                    // fetch starts and the user is asked to try again.
                    if (!prefs.currentLocationLat.equals("0.0") and !prefs.currentLocationLon.equals("0.0")) {
                        doLogin()
                    }else{
                        getLocation()
                        showShortToast("Kindly check your internet connection and Try again!!",this)
                    }
                }
            }

        }

    }

    private fun doLogin(){

        if (isValidInput())
        {
            // Shown before the request; onLoginSuccess and onLoginFailure both hide it again.
            showProgressBar(true)
            // Arguments in order: trimmed mobile number, displayed country code, device token, a
            // fixed "0", then the stored latitude and longitude. Work runs on the IO scheduler and
            // both callbacks run on the main thread, so they can touch views.
            apiService
                    .driverSignup(
                            findViewById<EditText>(R.id.et_mobile_number).text.toString().trim(),
                            tvCountryCode.text.toString().trim(),
                            updatedDeviceToken,
                            "0",
                            SharedPreferenceUtil.getInstance(this).currentLocationLat,
                            SharedPreferenceUtil.getInstance(this).currentLocationLon
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { onLoginSuccess(it) },
                            { onLoginFailure(it) }
                    )
        }
    }

    private fun showProgressBar(status:Boolean){
        findViewById<ProgressBar>(R.id.progressBar_logIn).visibility = if(status) View.VISIBLE else View.GONE
    }
    private fun onLoginFailure(throwable:Throwable){
        showProgressBar(false)
        showShortToast(getString(R.string.not_registered_as_driver),this)
        ErrorUtil.handlerGeneralError(this,findViewById<FrameLayout>(R.id.root_loginLayout),throwable)
    }

    private fun onLoginSuccess(response:DriverSignUpResponse){
        showProgressBar(false)
        try{
            // Every stored field is taken from the response, including the coordinates, which
            // replace the previously saved location.
            prefs.accessToken=response.response.access_token
            prefs.mobileNumber=response.response.mobile_number
            prefs.countryCode=response.response.country_code
            prefs.deviceToken=response.response.device_token
            prefs.deviceType=response.response.device_type
            prefs.currentLocationLat=response.response.latitude
            prefs.currentLocationLon=response.response.longitude
            prefs.driverId=response.response._id
            prefs.service_status=response.response.service_status
            prefs.averageRating=response.response.averageRating
            prefs.driverProfilePic=response.response.driver_profile_pic

            // Reached only if every assignment above succeeds; any exception skips navigation and
            // is only printed.
            startActivity(Intent(this@LoginActivity,OTPVerificationActivity::class.java))

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun isValidInput():Boolean{
        // Two checks must both pass: ValidationUtils.isValidMobile and the String extension
        // isValidMobile. The first one to fail focuses the field and shows the same message.
        if (!ValidationUtils.isValidMobile(findViewById<EditText>(R.id.et_mobile_number).text.toString())) {
            findViewById<EditText>(R.id.et_mobile_number).requestFocus()
            showShortToast(getString(R.string.error_invalid_mobile), this)
            return false
        }
        if (!findViewById<EditText>(R.id.et_mobile_number).text.toString().isValidMobile()) {
            findViewById<EditText>(R.id.et_mobile_number).requestFocus()
            showShortToast(getString(R.string.error_invalid_mobile), this)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode==REQUEST_PERMISSION_LOCATION){
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is handled like a denial.
            if (grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                getLocation()
            }else{
                // On denial, checkRequestLocPermission is called again.
                PermissionUtil.checkRequestLocPermission(this,this)

            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A GPS_REQUEST result with RESULT_OK rechecks permission before fetching location; any
        // other result code is ignored.
        if (requestCode == AppConstant.GPS_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (PermissionUtil.checkRequestLocPermission(this, this))
                    getLocation()
            }
        }
    }
}
