package com.sytenia.background.configuration

import android.content.Context
import android.os.Build

import com.sytenia.bgcore.Defaults

/**
 * This class contains a collection of values that are used throughout the module.
 *
 * @param context The context of the parent activity.
 */
class Constants(val context: Context) {
    /**
     * The API level of the device.
     */
    val deviceLevel = Build.VERSION.SDK_INT

    /**
     * Defaults is built only on the first read of productName. FinalDialog creates Constants as a
     * field before onCreate, so building it eagerly would use the context too early.
     */
    private val coreDefaults: Defaults by lazy { Defaults(context) }

    /**
     * Returns the name of the product to be used in dialogs.
     */
    val productName: String
        get() = coreDefaults.productName

    /**
     * This function gets the target API level of the application.
     */
    val targetApiLevel get() = context.applicationContext.applicationInfo.targetSdkVersion

    /**
     * This companion object contains the intent extra keys used throughout the module.
     */
    companion object {
        /**
         * Each key's value equals its name. The factory and the dialogs must use these same
         * constants, or extras and results will not be found.
         */
        const val PERMISSION_EXTRA = "PERMISSION_EXTRA"
        const val SUCCESS_EXTRA = "SUCCESS_EXTRA"
        const val DIALOG_MESSAGE_EXTRA = "DIALOG_MESSAGE_EXTRA"
        const val DIALOG_TITLE_EXTRA = "DIALOG_TITLE_EXTRA"
        const val DIALOG_RESULT_EXTRA = "DIALOG_RESULT_EXTRA"
    }
}
