package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

/**
 * Values are powers of two, so services can be combined as bit flags.
 */
enum class Services(override val value: Long) : LongFlag {
    UNSET(0.toLong()),
    FITNESS(1.toLong()),
    AWARENESS(2.toLong()),
    BREADCRUMB(4.toLong()),
    SENSOR(8.toLong());

    companion object : EnumLookup<Services, Long>(values().associateBy { it.value })
}
