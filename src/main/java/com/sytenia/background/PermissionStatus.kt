package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

enum class PermissionStatus(val value: Long) {
    UNKNOWN(0.toLong()),
    DENIED(1.toLong()),
    GRANTED_IN_USE(2.toLong()),
    GRANTED_ALWAYS(3.toLong());

    companion object : EnumLookup<PermissionStatus, Long>(values().associateBy { it.value })
}
