/*
 * Form that sends the driver's typed report to the API and then leaves the screen. After a
 * non-empty check, the request runs on an IO thread and its result comes back on the main thread.
 * While it runs, a progress bar is shown. Success shows a toast and pops the back stack; failure
 * goes to ErrorUtil. The request's Disposable is the only state the fragment keeps, and
 * onDestroyView releases it.
 */
package com.brisalin.paki.pakitaxidriver.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.DrawerLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.ReportApiResponse
import com.brisalin.paki.pakitaxidriver.ui.activity.BaseActivity
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import unnamed.showShortToast

/**
 * A simple [Fragment] subclass.
 *
 */
class ReportFragment : Fragment(), View.OnClickListener {

    //----------------Subscription of the report request---------------
    private var disposable: Disposable? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_report, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initControls()
    }

    /**
     * Disposing here stops the success and failure handlers from running after the view is gone,
     * since both read it through view!!.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // A report answer that comes after the view is gone is dropped.
        disposable?.dispose()
    }

    private fun initControls() {
        view!!.findViewById<ImageView>(R.id.back_from_report).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.submitReport).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Back pops the back stack without sending anything, so the text typed so far is lost.
            R.id.back_from_report -> {
                fragmentManager!!.popBackStack()
            }
            R.id.submitReport -> {
                // Only the length is checked, so whitespace counts as content: "  " has length 2
                // and is sent.
                if (!view!!.findViewById<EditText>(R.id.reportDiscriptET).getText().length.equals(0)) {
                    sendReportApi()
                } else
                    showShortToast("Enter report to submit!!", this.context!!)
            }
        }
    }

    private fun sendReportApi() {
        // The progress bar is shown before the request starts, and each of the two result handlers
        // hides it again.
        showProgressBar(true)
        context.let {
            // The token and driver id are read from SharedPreferenceUtil, and the text is read at
            // send time. The Disposable is kept so that onDestroyView can cancel the call.
            disposable = (it as BaseActivity).apiService.reportApi(SharedPreferenceUtil.getInstance(requireActivity()).getAccessToken(),
                    view!!.findViewById<EditText>(R.id.reportDiscriptET).getText().toString(),
                    SharedPreferenceUtil.getInstance(activity!!).getDriverId(), 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ this.reportApiSuccess(it) }, { this.reportApiFailure(it) })
        }
    }

    private fun reportApiSuccess(response: ReportApiResponse) {
        showProgressBar(false)
        // The toast is shown only while the fragment is still attached to an activity.
        if (activity != null)
            showShortToast("Report Sent to Admin Successfully", activity!!)
        // Popping the back stack returns to the screen that pushed this one, for example
        // SettingFragment through its report row.
        fragmentManager!!.popBackStack()
    }

    private fun reportApiFailure(throwable: Throwable) {
        showProgressBar(false)
        // The context, the drawer layout looked up under this fragment's view, and the error are
        // all handed to ErrorUtil, which reports the failure.
        ErrorUtil.handlerGeneralError(this.context, view!!.findViewById<DrawerLayout>(R.id.drawer_layout), throwable)
    }

    private fun showProgressBar(show: Boolean) {
        if (show)
            view!!.findViewById<ProgressBar>(R.id.reportPb).setVisibility(View.VISIBLE)
        else
            view!!.findViewById<ProgressBar>(R.id.reportPb).setVisibility(View.GONE)
    }


}// Required empty public constructor
