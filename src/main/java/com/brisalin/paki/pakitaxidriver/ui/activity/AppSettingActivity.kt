/*
 * Runs the driver's app settings screen. Each card's click goes through one onClick dispatcher:
 * content cards open SettingContentActivity with a label under "content_type", and the delete card
 * sends a delete-account request. That request runs on an RxJava IO thread and returns to the main
 * thread. A progress bar shows while it runs and is hidden by whichever handler receives the
 * result. The subscription is kept in a field so onDestroy can dispose it.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R
import com.brisalin.paki.pakitaxidriver.response.DeleteAccApiResponse
import com.brisalin.paki.pakitaxidriver.util.ErrorUtil
import com.brisalin.paki.pakitaxidriver.util.SharedPreferenceUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_app_setting.*

import unnamed.showShortToast

class AppSettingActivity : BaseActivity(), View.OnClickListener {

    //----------------Subscription of the delete account request---------------
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_setting)
        init(savedInstanceState)
        initControl()
    }

    override fun init(savedInstanceState: Bundle?) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // A delete account answer that comes after the screen is gone is dropped.
        disposable?.dispose()
    }

    /**
     * Registers this activity as the click listener for the back arrow and the cards. onClick then
     * tells them apart by view id.
     */
    override fun initControl() {
        iv_back_from_appSettings.setOnClickListener(this)
        appSettingDeleteAccCv.setOnClickListener(this)
        appSettingFaqCv.setOnClickListener(this)
        appSettingAboutUsCv.setOnClickListener(this)
        appSettingContactUsCv.setOnClickListener(this)
        appSettingTermOfUseCv.setOnClickListener(this)
        appSettingPrivacyPolicyCv.setOnClickListener(this)
        appSettingPrivacyPolicyCv.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.iv_back_from_appSettings -> onBackPressed()
            R.id.appSettingLanguageCv -> {
            }
            R.id.appSettingFaqCv -> {
                // The FAQ label comes from a string resource, while the other cards pass literal
                // labels.
                startSettingContentActivity(resources.getString(R.string.faqs))
            }
            R.id.appSettingContactUsCv -> startSettingContentActivity("Contact Us")
            R.id.appSettingAboutUsCv -> startSettingContentActivity("About Us")
            R.id.appSettingTermOfUseCv -> startSettingContentActivity("Terms of use")
            R.id.appSettingPrivacyPolicyCv -> startSettingContentActivity("Privacy Policy")
            R.id.appSettingDeleteAccCv -> {
                hitDeleteAccountAPI()
            }
        }
    }

    private fun startSettingContentActivity(content: String) {
        // The label is the only extra sent, under the key "content_type".
        startActivity(Intent(this, SettingContentActivity::class.java).putExtra("content_type", content))
    }

    //for delete acc button
    private fun hitDeleteAccountAPI() {
        // Shown before the request starts. Both the success and failure handlers hide it again.
        showProgressBar(true)
        // The access token and driver id are read from preferences at the moment of the tap.
        // Results are observed on the main thread because both handlers update views.
        disposable = apiService.deleteAccApi(SharedPreferenceUtil.getInstance(this).accessToken, SharedPreferenceUtil.getInstance(this).driverId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    deleteAccSuccessResponse(it)
                }, {
                    deleteAccFailureResponse(it)
                })
    }

    private fun deleteAccFailureResponse(throwable: Throwable) {
        showProgressBar(false)
        ErrorUtil.handlerGeneralError(this, appSettingLayout, throwable)
    }

    private fun deleteAccSuccessResponse(response: DeleteAccApiResponse) {
        showProgressBar(false)
        // Kotlin's toString on a nullable value yields "null" when message is null, so a toast is
        // still shown.
        showShortToast(response.message.toString(), this)
    }

    private fun showProgressBar(isShow: Boolean) {
        // GONE also removes the bar from the layout, not just from view.
        appSettingPb.visibility = if (isShow) View.VISIBLE else View.GONE
    }
}
