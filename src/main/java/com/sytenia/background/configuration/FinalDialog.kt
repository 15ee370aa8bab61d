/*
 * Ends the configuration flow with a single close action, choosing a success or failure header and
 * message from the boolean SUCCESS_EXTRA. Whether the user leaves by the close button or by back,
 * it returns DialogResult.OK in DIALOG_RESULT_EXTRA, so the caller's result callback sees the same
 * outcome either way.
 */
package com.sytenia.background.configuration

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.sytenia.background.DialogResult
import com.sytenia.background.R
import com.sytenia.background.configuration.Constants.Companion.DIALOG_RESULT_EXTRA
import com.sytenia.background.configuration.Constants.Companion.SUCCESS_EXTRA

/**
 * Final dialog of the module. It presents two different versions based on whether
 * the success flag was set or not.
 */
class FinalDialog : AppCompatActivity() {
    /**
     * Built before onCreate, when the activity has no base context yet; this works because
     * Constants builds its Defaults lazily, on the first productName read in updateInterface.
     */
    private val constants: Constants = Constants(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_dialog)
        findViewById<TextView>(R.id.finalClose).setOnClickListener { onClickClose(it) }
        setFinishOnTouchOutside(false)
        updateInterface()
    }

    private fun onClickClose(view: View) {
        val intent = Intent()
        intent.putExtra(DIALOG_RESULT_EXTRA, DialogResult.OK.value)
        setResult(RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(DIALOG_RESULT_EXTRA, DialogResult.OK.value)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    private fun updateInterface() {
        // A missing extra reads as false, so the failure version is the default; its message fills
        // the product name into the try_again_later format.
        if (!intent.getBooleanExtra(SUCCESS_EXTRA, false)) {
            findViewById<TextView>(R.id.finalHeader).text =
                    getString(R.string.adventure_sync_disabled)
            findViewById<TextView>(R.id.finalMessage).text = String.format(
                getString(R.string.try_again_later),
                constants.productName
            )
        } else {
            findViewById<TextView>(R.id.finalHeader).text =
                    getString(R.string.adventure_sync_enabled)
            findViewById<TextView>(R.id.finalMessage).text = getString(R.string.congratulations)
        }
    }
}
