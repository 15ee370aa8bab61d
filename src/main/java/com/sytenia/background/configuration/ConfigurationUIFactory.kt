package com.sytenia.background.configuration

import android.app.Activity
import android.content.Intent

import com.sytenia.background.DialogResult
import com.sytenia.background.R
import com.sytenia.background.configuration.Constants.Companion.DIALOG_MESSAGE_EXTRA
import com.sytenia.background.configuration.Constants.Companion.DIALOG_RESULT_EXTRA
import com.sytenia.background.configuration.Constants.Companion.DIALOG_TITLE_EXTRA
import com.sytenia.background.configuration.Constants.Companion.PERMISSION_EXTRA
import com.sytenia.background.configuration.Constants.Companion.SUCCESS_EXTRA

/**
 * This class shows the configuration dialogs and reports their results.
 */
class ConfigurationUIFactory {
    /**
     * Only one configuration dialog may be open at a time. This flag is cleared only by
     * dialogResultCallback when it gets the matching request code.
     */
    companion object {
        var dialogInProgress = false
        /**
         * Request code of the open dialog. Each show method sets it to the same value it passes to
         * startActivityForResult, so dialogResultCallback can match the result.
         */
        var requestCode: Int = 0

        /**
         * Presents the disable dialog on screen.
         *
         * @param activity The parent activity for the dialog.
         * @param title The title of the dialog.
         * @param message The message of the dialog.
         */
        @JvmStatic
        fun showDisableDialog(activity: Activity, title: String, message: String) {
            // A second request while a dialog is open is refused. Native code gets CANCELED with
            // success false, carrying the code of the dialog already open, not this one's.
            if (dialogInProgress) {
                activityResultCallback(
                    requestCode,
                    DialogResult.CANCELED.value,
                    false
                )
                return
            }
            dialogInProgress = true
            // Codes per dialog: 62388 initial, 62389 manual permission, 62390 final, 62391
            // disable. Changing one here means changing the value passed to startActivityForResult
            // too.
            requestCode = 62391
            val intent = Intent(activity, DisableDialog::class.java)
            intent.putExtra(
                DIALOG_TITLE_EXTRA,
                title
            )
            intent.putExtra(
                DIALOG_MESSAGE_EXTRA,
                message
            )
            activity.startActivityForResult(intent, 62391)
            activity.overridePendingTransition(R.anim.anim_in, R.anim.none)
        }

        /**
         * Presents the final dialog on screen.
         *
         * @param activity The parent activity for the dialog.
         * @param success Whether the success or the failure version is shown.
         */
        @JvmStatic
        fun showFinalDialog(activity: Activity, success: Boolean) {
            if (dialogInProgress) {
                activityResultCallback(
                    requestCode,
                    DialogResult.CANCELED.value,
                    false
                )
                return
            }
            dialogInProgress = true
            requestCode = 62390
            val intent = Intent(activity, FinalDialog::class.java)
            intent.putExtra(SUCCESS_EXTRA, success)
            activity.startActivityForResult(intent, 62390)
            activity.overridePendingTransition(R.anim.anim_in, R.anim.none)
        }

        /**
         * Presents the initial dialog on screen.
         *
         * @param activity The parent activity for the dialog.
         * @param title The title of the dialog.
         * @param message The message of the dialog.
         */
        @JvmStatic
        fun showInitialDialog(activity: Activity, title: String, message: String) {
            if (dialogInProgress) {
                activityResultCallback(
                    requestCode,
                    DialogResult.CANCELED.value,
                    false
                )
                return
            }
            dialogInProgress = true
            requestCode = 62388
            val intent = Intent(activity, InitialDialog::class.java)
            intent.putExtra(
                DIALOG_TITLE_EXTRA,
                title
            )
            intent.putExtra(
                DIALOG_MESSAGE_EXTRA,
                message
            )
            activity.startActivityForResult(intent, 62388)
            activity.overridePendingTransition(R.anim.anim_in, R.anim.none)
        }

        /**
         * Presents the manual permission dialog on screen.
         *
         * @param activity The parent activity for the dialog.
         * @param permission The permission the dialog is about.
         */
        @JvmStatic
        fun showManualPermissionDialog(activity: Activity, permission: Int) {
            if (dialogInProgress) {
                activityResultCallback(
                    requestCode,
                    DialogResult.CANCELED.value,
                    false
                )
                return
            }
            dialogInProgress = true
            requestCode = 62389
            val intent = Intent(activity, ManualPermissionDialog::class.java)
            intent.putExtra(PERMISSION_EXTRA, permission)
            activity.startActivityForResult(
                intent,
                62389
            )
            activity.overridePendingTransition(R.anim.anim_in, R.anim.none)
        }

        /**
         * Should be called from the parent activity's onActivityResult method.
         * Determines if the request code matches the open dialog and if so, returns the result of the dialog.
         *
         * @param code request code from onActivityResult
         * @param data result data from onActivityResult
         */
        fun dialogResultCallback(code: Int, data: Intent?) {
            // Results are ignored if no dialog is open or the code belongs to another request.
            if (dialogInProgress && code == requestCode) {
                // The flag is cleared before the data is checked, so a null result or one without
                // DIALOG_RESULT_EXTRA frees the slot without notifying native code.
                dialogInProgress = false
                if (data != null) {
                    if (!data.hasExtra(DIALOG_RESULT_EXTRA)) return
                    // success true marks a finished dialog, unlike the false sent for refused
                    // overlapping requests.
                    activityResultCallback(
                        code,
                        data.getIntExtra(
                            DIALOG_RESULT_EXTRA,
                            DialogResult.CANCELED.value
                        ),
                        true
                    )
                }
            }
        }

        /**
         * Passes the dialog result to native code.
         */
        external fun activityResultCallback(
            dialogCode: Int,
            dialogResult: Int,
            success: Boolean
        )
    }
}
