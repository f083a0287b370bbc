/*
 * Runs the driver's one-time-code step. The code is entered in a Pinview and checked locally for
 * exactly four characters. It is then sent to the server with the stored access token, and a
 * "resend" button requests a fresh code. Every network call runs on the RxJava io scheduler and
 * delivers its result on the main thread. Each result handler first hides the progress bar that
 * the click showed. A successful verification saves the driver's name in shared preferences and
 * replaces the whole task with HomeActivity.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.DriverSignUpResponse
import com.brisalin.paki.pakitaxidriver.response.OtpVerifyResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.KeyboardUtils
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil
import com.goodiebag.pinview.Pinview

import kotlinx.android.synthetic.main.activity_otpverification.*

import unnamed.NetworkUtils
import unnamed.showShortToast

class OTPVerificationActivity : BaseActivity(), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otpverification)

        // The white status bar and the light-status-bar flag are only set from Lollipop upward;
        // older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        init(savedInstanceState)
        initControl()


        // Closes the keyboard as soon as the fourth character arrives, whether it was typed or set
        // in code, since fromUser is not checked. The length of 4 matches the rule in
        // isValidInput.
        pinview.setPinViewEventListener(object : Pinview.PinViewEventListener {
            override fun onDataEntered(pinview: Pinview, fromUser: Boolean) {
                if (pinview.value.length == 4) {
                    KeyboardUtils.hideKeyboard(this@OTPVerificationActivity)
                }
            }
        })

    }

    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initControl() {
        tv_submit.setOnClickListener(this)
        tv_resend_OTP.setOnClickListener(this)
        iv_back_from_otpVerification.setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_submit -> {
                if (isValidInput()) {
                    // When there is no connection the click does nothing further and shows no
                    // message.
                    if (NetworkUtils.isInternetAvailable(this)) {
                        KeyboardUtils.hideKeyboard(this)


                        showProgressBar(true)
                        // The pin is trimmed before sending. Callbacks are observed on the main
                        // thread because they change view visibility and start activities.
                        apiService.otpVerify(SharedPreferenceUtil.getInstance(this).accessToken, pinview.value.toString().trim())
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe({ onOTPVerifySuccess(it) }, { onOTPVerifyFailure(it) })

                    }
                }

            }


            R.id.iv_back_from_otpVerification -> {
                onBackPressed()
            }
            R.id.tv_resend_OTP -> {
                // A new code is requested by repeating the sign-up call with the mobile number,
                // country code, device token, device type and last location stored in shared
                // preferences. Only the call's success or failure is used, not its body.
                showProgressBar(true)
                apiService.driverSignup(SharedPreferenceUtil.getInstance(this).mobileNumber, SharedPreferenceUtil.getInstance(this).countryCode, SharedPreferenceUtil.getInstance(this).deviceToken,
                        SharedPreferenceUtil.getInstance(this).deviceType, SharedPreferenceUtil.getInstance(this).currentLocationLat, SharedPreferenceUtil.getInstance(this).currentLocationLon)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ onResendOTPSuccess(it) }, { onResendOTPFailure(it) })
            }
        }
    }

    private fun onResendOTPFailure(throwable: Throwable) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, root_OTPLayout, throwable)
    }

    private fun onResendOTPSuccess(response: DriverSignUpResponse) {
        showProgressBar(false)
        showShortToast("OTP sent successfully", this)
    }

    /**
     * Every failure, including a network error, shows the wrong-code toast before the general
     * error handling runs against the root layout.
     */
    private fun onOTPVerifyFailure(throwable: Throwable) {
        showProgressBar(false)
        showShortToast(resources.getString(R.string.wrong_otp), this)
        ErrorUtil.handlerGeneralError(this, root_OTPLayout, throwable)
    }

    private fun onOTPVerifySuccess(resp: OtpVerifyResponse) {
        showProgressBar(false)
        // A null response or a null Full_Name throws here, before navigation.
        SharedPreferenceUtil.getInstance(this).driverName = resp.response!!.Full_Name!!
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back on the home
        // screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun showProgressBar(flag: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar_OTP.visibility = if (flag) View.VISIBLE else View.GONE
    }


    /**
     * The blank check runs first, so "" or four spaces gets the empty-code message. Any other
     * length, for example "12", gets the invalid-code message. Both cases move focus back to the
     * pin.
     */
    fun isValidInput(): Boolean {
        if (pinview.value.isBlank()) {
            pinview.requestFocus()
            showShortToast(getString(R.string.error_empty_otp), this)
            return false
        } else if (pinview.value.length != 4) {
            pinview.requestFocus()
            showShortToast(getString(R.string.error_invalid_otp), this)
            return false
        }
        return true
    }

}
