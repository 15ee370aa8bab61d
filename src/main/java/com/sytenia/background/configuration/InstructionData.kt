package com.sytenia.background.configuration

import android.content.Context
import com.sytenia.background.Permissions
import com.sytenia.background.R

/**
 * The steps that change a permission by hand in the system settings. Resources are read only when
 * a method is called, so this can be built before the activity is attached.
 */
class InstructionData(private val context: Context) {
    fun getInstructionList(permission: Permissions): Array<InstructionEntry> {
        val choice = when (permission) {
            Permissions.LOCATION -> R.string.instruction_allow_while_using
            Permissions.BACKGROUND_LOCATION -> R.string.instruction_allow_all_the_time
            Permissions.PRECISE_LOCATION -> R.string.instruction_use_precise_location
            Permissions.ACTIVITY -> R.string.instruction_allow
            else -> R.string.instruction_allow_missing
        }
        val group = when (permission) {
            Permissions.ACTIVITY -> R.string.instruction_physical_activity
            else -> R.string.instruction_location
        }
        return arrayOf(
            InstructionEntry(R.drawable.instruction_permissions, context.getString(R.string.instruction_permissions)),
            InstructionEntry(R.drawable.instruction_group, context.getString(group)),
            InstructionEntry(R.drawable.instruction_allow, context.getString(choice))
        )
    }

    fun mainButtonText(permission: Permissions): String = context.getString(R.string.open_settings)
}
