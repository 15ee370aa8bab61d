package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

/**
 * One bit per runtime permission group, in the order of their request codes (62384 to 62387,
 * then 62392 for precise location).
 */
enum class Permissions(override val value: Long) : LongFlag {
    UNSET(0L),
    LOCATION(1L),
    FITNESS(2L),
    ACTIVITY(4L),
    BACKGROUND_LOCATION(8L),
    PRECISE_LOCATION(16L);

    companion object : EnumLookup<Permissions, Long>(values().associateBy { it.value })
}
