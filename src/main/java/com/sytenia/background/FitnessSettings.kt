package com.sytenia.background

import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

/**
 * Static configuration settings for the Google Fit API.
 * */
internal class FitnessSettings {
    companion object {
        // Fitness data types the app requests read access to.
        val REQUIRED_DATA_TYPES = listOf(
            DataType.TYPE_STEP_COUNT_DELTA,
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.TYPE_DISTANCE_DELTA
        )

        /**
         * Builds a new FitnessOptions on every access with read-only access for each
         * REQUIRED_DATA_TYPES entry, so adding a type widens the requested access.
         */
        val fitnessOptions: FitnessOptions
            get() {
                FitnessOptions.builder().run {
                    REQUIRED_DATA_TYPES.forEach { addDataType(it, FitnessOptions.ACCESS_READ) }
                    return build()
                }
            }
    }
}
