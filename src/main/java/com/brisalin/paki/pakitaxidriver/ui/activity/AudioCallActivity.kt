/*
 * Shows a call screen with the rider's name from prefs. The driver can accept, which starts a
 * chronometer, or end the call. Ending reports the talk time to the backend and closes the screen
 * once the server answers. The launch intent picks the starting labels and the button set. After
 * an ended launch, the end button only closes the screen.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.os.SystemClock
import android.view.View

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.constant.AppConstant
import com.brisalin.paki.pakitaxidriver.response.CallDisconnectApiResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_audio_call.*

/**
 * Push type 9 opens this for the rider's incoming call; type 10 opens it when the call has ended.
 * The voice channel itself is the device's; this screen shows the call and reports its end.
 */
class AudioCallActivity : BaseActivity(), View.OnClickListener {

    val prefs by lazy { SharedPreferenceUtil.getInstance(this) }
    // Set only by acceptCall; it decides whether the chronometer's time counts as the call's
    // length.
    private var connected = false
    private var callEnded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_call)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {
        tv_callerName_audioCall.text = prefs.userName
        // A launch without NOTIFICATION_TYPE reads as -1, so it is treated as a live call.
        callEnded = intent.getIntExtra(AppConstant.NOTIFICATION_TYPE, -1) == 10
        if (callEnded) {
            tv_callStatus_audioCall.setText(R.string.audio_call_ended)
            btn_accept_audioCall.visibility = View.GONE
        } else if (intent.getIntExtra(AppConstant.CALLING_STATUS, AppConstant.CALL_TO) == AppConstant.CALL_FROM) {
            tv_callStatus_audioCall.setText(R.string.audio_call_incoming)
        }
    }

    override fun initControl() {
        btn_accept_audioCall.setOnClickListener(this)
        btn_end_audioCall.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_accept_audioCall -> acceptCall()
            // Once the call has ended nothing is reported; the button just closes the screen.
            R.id.btn_end_audioCall -> if (callEnded) finish() else hitCallDisconnectApi()
        }
    }

    private fun acceptCall() {
        connected = true
        btn_accept_audioCall.visibility = View.GONE
        tv_callStatus_audioCall.setText(R.string.audio_call_connected)
        // The base is taken at acceptance, so elapsedRealtime minus base is the talk time.
        chronometer_audioCall.base = SystemClock.elapsedRealtime()
        chronometer_audioCall.start()
    }

    /**
     * The duration is sent in seconds; a call that was never accepted lasted 0 seconds.
     */
    private fun hitCallDisconnectApi() {
        chronometer_audioCall.stop()
        // Example: accepted at 100000 ms and ended at 165500 ms gives 65500 / 1000 = 65 seconds;
        // integer division drops the remainder.
        val duration = if (connected) (SystemClock.elapsedRealtime() - chronometer_audioCall.base) / 1000 else 0L
        apiService.callDisconnectApi(prefs.accessToken, intent.getStringExtra("")!!, prefs._id, duration)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onCallDisconnectSuccess(it) }, { onCallDisconnectFailure(it) })
    }

    private fun onCallDisconnectSuccess(response: CallDisconnectApiResponse) {
        // The screen closes only after the server confirms; on failure it stays open with an error
        // toast.
        finish()
    }

    private fun onCallDisconnectFailure(throwable: Throwable) {
        ErrorUtil.handlerGeneralError(this, audioCallLayout, throwable)
    }
}
