/*
 * Shows a confirm-or-cancel screen whose title and message come from intent extras, and hands a
 * DialogResult back to the activity that started it. ConfigurationUIFactory.showDisableDialog
 * launches it for result, and its dialogResultCallback forwards a result only when
 * DIALOG_RESULT_EXTRA is present, so each exit here (confirm, cancel, back) sets that extra before
 * finishing.
 */
package com.sytenia.background.configuration

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.sytenia.background.DialogResult
import com.sytenia.background.R
import com.sytenia.background.configuration.Constants.Companion.DIALOG_MESSAGE_EXTRA
import com.sytenia.background.configuration.Constants.Companion.DIALOG_RESULT_EXTRA
import com.sytenia.background.configuration.Constants.Companion.DIALOG_TITLE_EXTRA

/**
 * This dialog shows a title and a message that the user can confirm or cancel.
 */
class DisableDialog : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disable_dialog)
        // confirm
        findViewById<TextView>(R.id.disableConfirm).setOnClickListener { onClickConfirm(it) }
        // cancel
        findViewById<TextView>(R.id.disableCancel).setOnClickListener { onClickCancel(it) }
        // Touching outside must not dismiss the screen, since that path would finish without any
        // result extra.
        setFinishOnTouchOutside(false)
        updateInterface()
    }

    private fun onClickConfirm(view: View) {
        val intent = Intent()
        intent.putExtra(DIALOG_RESULT_EXTRA, DialogResult.OK.value)
        // The factory's callback reads only the extra, not this result code, so the extra decides
        // the outcome.
        setResult(RESULT_OK, intent)
        close()
    }

    private fun onClickCancel(view: View) {
        val intent = Intent()
        intent.putExtra(
            DIALOG_RESULT_EXTRA,
            DialogResult.CANCELED.value
        )
        setResult(RESULT_CANCELED, intent)
        close()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(
            DIALOG_RESULT_EXTRA,
            DialogResult.CANCELED.value
        )
        setResult(RESULT_CANCELED, intent)
        // super finishes the activity with the default transition rather than the anim_out one
        // used by close.
        super.onBackPressed()
    }

    private fun close() {
        finish()
        overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    private fun updateInterface() {
        // A missing extra shows an empty string instead of null.
        findViewById<TextView>(R.id.disableHeader).text =
            intent.getStringExtra(DIALOG_TITLE_EXTRA) ?: ""
        findViewById<TextView>(R.id.disableMessage).text =
            intent.getStringExtra(DIALOG_MESSAGE_EXTRA) ?: ""
    }
}
