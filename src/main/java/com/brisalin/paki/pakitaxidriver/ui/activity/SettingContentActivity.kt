/*
 * Displays one page of settings content whose kind is chosen by the "content_type" intent extra.
 * init reads the extra and immediately requests that content with the stored access token. The
 * response supplies the title text and an HTML body, which a WebView renders. Without the extra,
 * no request is made.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.SettingContentApiResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import kotlinx.android.synthetic.main.activity_setting_content.*

class SettingContentActivity : BaseActivity(), View.OnClickListener {

    // Holds the requested kind of content; it stays null when the intent carries no "content_type"
    // extra.
    private var contentType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_content)
        init(savedInstanceState)
        initControl()
    }


    // Runs after setContentView, so the progress bar view already exists when the request starts.
    override fun init(savedInstanceState: Bundle?) {
        if (intent.hasExtra("content_type")) {
            contentType = intent.getStringExtra("content_type")
            hitgetSettingContentApi(contentType!!)
        }
    }

    override fun initControl() {
        iv_back_from_appSettings.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back_from_appSettings -> {
                onBackPressed()
            }
        }
    }


    private fun hitgetSettingContentApi(contentType: String) {
        showProgressBar(true)
        apiService.getSettingContentApi(SharedPreferenceUtil.getInstance(this).accessToken, contentType)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ getSettingContentSuccessResponse(it) }, { getSettingContentFailureResponse(it) })
    }

    // Failures hide the progress bar and say why; the content stays blank.
    private fun getSettingContentFailureResponse(throwable: Throwable) {
        showProgressBar(false)
        // A null view is passed for the error display, unlike the verification screen, which
        // passes its root layout.
        ErrorUtil.handlerGeneralError(this, null, throwable)
    }

    private fun getSettingContentSuccessResponse(result: SettingContentApiResponse) {
        showProgressBar(false)
        // The title shown comes from the server's content_type field, not from the intent extra.
        settingContentTitleTv.text = result.response!!.content_type
        // The HTML string is rendered directly with a null base URL, so the page is loaded as data
        // rather than fetched from a web address.
        webViewAppSetting.loadDataWithBaseURL(null, result.response!!.content, "text/html", "UTF-8", null)
    }


    private fun showProgressBar(flag: Boolean) {
        contentSettingPb.visibility = if (flag) View.VISIBLE else View.GONE
    }
}
