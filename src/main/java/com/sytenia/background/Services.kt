/*
 * Names background services as distinct power-of-two Long flags, with UNSET as zero.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

enum class Services(override val value: Long) : LongFlag {
    UNSET(0L),
    FITNESS(1L),
    AWARENESS(2L),
    BREADCRUMB(4L),
    SENSOR(8L);

    /**
     * Maps each flag value back to its constant.
     */
    companion object : EnumLookup<Services, Long>(values().associateBy { it.value })
}
