/*
 * Help screen with a back button, a live-chat button that only shows a "coming soon" toast, and a
 * support form. The form's fields are checked in order, and only then is a mail app chooser
 * offered with the fields filled in.
 */
package com.brisalin.paki.pakitaxidriver.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.brisalin.paki.pakitaxidriver.R

import kotlinx.android.synthetic.main.activity_help.*

import unnamed.showShortToast

class HelpActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        init(savedInstanceState)
        initControl()
    }

    /**
     * Nothing to set up here; the screen needs only the click listeners set in initControl.
     */
    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initControl() {
        back_from_helpActivity.setOnClickListener(this)
        supportSendMailBtn.setOnClickListener(this)
        btn_liveChat.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view matches no branch and is ignored.
        when (v?.id) {
            R.id.back_from_helpActivity -> onBackPressed()
            R.id.btn_liveChat -> showShortToast("This feature will be launched soon!!", this)
            R.id.supportSendMailBtn -> {
                if (isValidInput()) {
                    // The type "message/rfc822" narrows the chooser to mail apps. The mail goes to
                    // support, with a copy to the address that was typed.
                    val mailIntent = Intent(Intent.ACTION_SEND)
                    mailIntent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(getString(R.string.support_email))
                    )
                    mailIntent.putExtra(Intent.EXTRA_CC, arrayOf(emailIdETSupport.text.toString()))
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectEtSupport.text.toString())
                    // The message is passed as the editable text itself, while the subject is
                    // turned into a String first.
                    mailIntent.putExtra(Intent.EXTRA_TEXT, messageFieldEtSupport.text)
                    mailIntent.type = "message/rfc822"
                    startActivity(Intent.createChooser(mailIntent, "Choose Mail App"))
                    // The fields are cleared as soon as the chooser starts, whether or not the
                    // mail is then sent.
                    resetFields()
                }
            }
        }
    }

    private fun resetFields() {
        emailIdETSupport.text.clear()
        subjectEtSupport.text.clear()
        messageFieldEtSupport.text.clear()
    }

    /**
     * Checks email, then subject, then message, and toasts only for the first blank one.
     * Whitespace-only text counts as blank, and the email is checked for presence only, not
     * format.
     */
    private fun isValidInput(): Boolean {
        return if (emailIdETSupport.text.isBlank()) {
            showShortToast("Enter email Id", this)
            false
        } else if (subjectEtSupport.text.isBlank()) {
            showShortToast("Enter subject field", this)
            false
        } else if (messageFieldEtSupport.text.isBlank()) {
            showShortToast("Enter message field", this)
            false
        } else {
            true
        }
    }
}
