/*
 * Permission states, each with a Long code; the companion is built from a map of codes to
 * statuses.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

enum class PermissionStatus(val value: Long) {
    UNKNOWN(0L),
    DENIED(1L),
    GRANTED_IN_USE(2L),
    GRANTED_ALWAYS(3L);

    companion object : EnumLookup<PermissionStatus, Long>(values().associateBy { it.value })
}
