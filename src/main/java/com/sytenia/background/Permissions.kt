package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

/**
 * One bit per runtime permission group, in the order of their request codes (62384 to 62387,
 * then 62392 for precise location).
 */
enum class Permissions(override val value: Long) : LongFlag {
    UNSET(0.toLong()),
    LOCATION(1.toLong()),
    FITNESS(2.toLong()),
    ACTIVITY(4.toLong()),
    BACKGROUND_LOCATION(8.toLong()),
    PRECISE_LOCATION(16.toLong());

    companion object : EnumLookup<Permissions, Long>(values().associateBy { it.value })
}
