package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

/**
 * The status native code reports through fitnessUpdateCallback once it has processed samples.
 */
enum class FitnessUpdateStatus(val value: Int) {
    SUCCESS(0),
    FAILURE(1);

    companion object : EnumLookup<FitnessUpdateStatus, Int>(values().associateBy { it.value })
}
