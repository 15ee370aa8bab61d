/*
 * Asks the user to confirm or cancel, showing a title from an intent extra and a message built
 * from the caller's text plus a fixed hint from string resources. Confirm, cancel and back each
 * set DIALOG_RESULT_EXTRA, which ConfigurationUIFactory.dialogResultCallback requires before
 * forwarding the result; the button paths close with the anim_out transition, the back path with
 * the default one.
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
 * This dialog asks the user to enable something; its message ends with a fixed hint.
 * */
class InitialDialog : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_dialog)
        // confirm
        findViewById<TextView>(R.id.initialConfirm).setOnClickListener { onClickConfirm(it) }
        // cancel
        findViewById<TextView>(R.id.initialCancel).setOnClickListener { onClickCancel(it) }
        // Outside touches are ignored so the screen cannot close without a result extra.
        setFinishOnTouchOutside(false)
        updateInterface()
    }

    private fun onClickConfirm(view: View) {
        val intent = Intent()
        intent.putExtra(DIALOG_RESULT_EXTRA, DialogResult.OK.value)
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
        super.onBackPressed()
    }

    private fun close() {
        finish()
        overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    private fun updateInterface() {
        // The hint is the turn_it_on text inserted into the please_enable format string.
        val message = String.format(getString(R.string.please_enable), getString(R.string.turn_it_on))
        findViewById<TextView>(R.id.initialHeader).text =
            intent.getStringExtra(DIALOG_TITLE_EXTRA) ?: ""
        // Caller text, a blank line, then the hint; with no message extra the text starts with the
        // two line breaks.
        val completeMessage =
            (intent.getStringExtra(DIALOG_MESSAGE_EXTRA) ?: "") + "\n\n" + message
        findViewById<TextView>(R.id.initialMessage).text = completeMessage
    }
}
