/*
 * Maps dialog outcomes to integer codes, and the companion looks them up by value.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

internal enum class DialogResult(val value: Int) {
    OK(0),
    CANCELED(1);

    companion object : EnumLookup<DialogResult, Int>(values().associateBy { it.value })
}
