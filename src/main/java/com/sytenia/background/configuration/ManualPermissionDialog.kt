package com.sytenia.background.configuration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sytenia.background.DialogResult
import com.sytenia.background.Permissions
import com.sytenia.background.R

/** Activity that shows the user how to change a permission
 * manually.
 */
internal class ManualPermissionDialog : AppCompatActivity() {
    /**
     * Receives the activity before onCreate runs; its members are only read from updateHeader,
     * after the layout is set.
     */
    private val constants = Constants(this)
    private val instructionData = InstructionData(this)

    /** Standard activity initializer, sets up the layout and
     * disables cancel on touching outside the dialog.
     *
     * @param savedInstanceState the state to resume from, or null
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manual_permission_dialog)

        // Without this, a touch outside would finish the activity without putting a
        // DIALOG_RESULT_EXTRA in the result.
        setFinishOnTouchOutside(false)

        // Must follow setContentView: the header, fragment and buttons are looked up in the
        // inflated layout.
        updateInterface()
    }

    /** Handler for when the confirm button is pressed, will
     * set the activity result so the caller can take appropriate action.
     *
     * @param view the view that was pressed
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onClickConfirm(view: View) {
        val resultIntent = Intent()
        // All three exits put the result under the same extra key, so the caller reads it from one
        // place.
        resultIntent.putExtra(Constants.DIALOG_RESULT_EXTRA, DialogResult.OK.value)
        setResult(Activity.RESULT_OK, resultIntent)
        close()
    }

    /** Handler for when the cancel button is pressed, will
     * set the activity result so the caller can take appropriate action.
     *
     * @param view the view that was pressed
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onClickCancel(view: View) {
        val resultIntent = Intent()
        resultIntent.putExtra(Constants.DIALOG_RESULT_EXTRA, DialogResult.CANCELED.value)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        close()
    }

    /** Overridden handler that closes the dialog on back press,
     * with a cancelled result.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        resultIntent.putExtra(Constants.DIALOG_RESULT_EXTRA, DialogResult.CANCELED.value)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        // The result is set first because super.onBackPressed finishes the activity.
        super.onBackPressed()
    }

    /** Utility method to close the dialog and apply a slide
     * out animation.
     */
    private fun close() {
        finish()
        // Called after finish so the slide-out animation replaces the default exit transition.
        overridePendingTransition(R.anim.anim_out, R.anim.none)
    }

    /** Utility method to update the interface based on
     * the settings for this dialog, this method fetches the settings
     * from the intent extras used to start the activity.
     */
    private fun updateInterface() {
        // The extra is carried as an Int while Permissions values are Long, so it is narrowed here
        // and widened back. A missing extra yields UNSET, which takes the fallback texts in
        // updateHeader.
        val permission = Permissions.from(intent.getIntExtra(
            Constants.PERMISSION_EXTRA,
            Permissions.UNSET.value.toInt()).toLong()
        )

        updateHeader(permission)

        // Throws if the layout has no InstructionFragment under this id.
        val host = supportFragmentManager
            .findFragmentById(R.id.permissionInstructions) as InstructionFragment

        host.initialize(permission)

        updateButtons(permission)
    }

    /** Method to update the button texts and functionality based
     * on the settings for this dialog.
     *
     * @param permission the permission that the user needs to change
     */
    private fun updateButtons(permission: Permissions) {
        findViewById<TextView>(R.id.permissionConfirm).text = instructionData.mainButtonText(permission)

        findViewById<TextView>(R.id.permissionConfirm).setOnClickListener {
            onClickConfirm(it)
        }

        findViewById<TextView>(R.id.permissionCancel).setOnClickListener {
            onClickCancel(it)
        }
    }

    /** Method that updates the header and message of the activity,
     * based on the settings for this dialog.
     *
     * @param permission the permission that needs changing
     */
    private fun updateHeader(permission: Permissions) {
        val title = when(permission) {
            Permissions.LOCATION -> getString(R.string.location)
            Permissions.BACKGROUND_LOCATION -> getString(R.string.background_location)
            Permissions.ACTIVITY -> getString(R.string.physical_activity)
            Permissions.PRECISE_LOCATION -> getString(R.string.precise_location)
            else -> getString(R.string.missing_permission)
        }

        findViewById<TextView>(R.id.permissionHeader).text = title

        val message = when(permission) {
            Permissions.LOCATION -> getString(R.string.location_description)
            Permissions.BACKGROUND_LOCATION -> getString(R.string.background_location_description)
            Permissions.ACTIVITY -> getString(R.string.physical_activity_description)
            Permissions.PRECISE_LOCATION -> getString(R.string.precise_location_description)
            else -> getString(R.string.missing_permission)
        }

        // The main button's text fills the placeholder, so the message names the button the user
        // actually sees.
        val pressButton = String.format(getString(R.string.please_press_button), instructionData.mainButtonText(permission))

        // Each description is used as a format string with the product name as its argument,
        // including the missing-permission fallback.
        findViewById<TextView>(R.id.permissionMessage).text = message.format(constants.productName) + "\n\n" + pressButton
    }
}
