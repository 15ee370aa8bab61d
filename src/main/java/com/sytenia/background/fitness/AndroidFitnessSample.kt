/*
 * Holds one fitness reading as a serializable record of type code, millisecond start and end
 * times, value and two DataSources; the nested enums supply the integer codes stored in sampleType
 * and sourceType.
 */
package com.sytenia.background.fitness

import com.google.android.gms.fitness.data.DataSource
import kotlinx.serialization.Serializable

/**
 * Both DataSource fields encode as their toString() text but decode to one fixed raw step-count
 * source, so decoded samples lose their real sources.
 */
@Serializable
data class AndroidFitnessSample(
    val sampleType: Int,
    val sampleStartTimeMs: Long,
    val sampleEndTimeMs: Long,
    val value: Double,
    @Serializable(with = FakeDataSourceSerializer::class)
    val dataSource: DataSource,
    @Serializable(with = FakeDataSourceSerializer::class)
    val originalDataSource: DataSource,
    val sourceType: Int = FitnessSourceType.GOOGLE_FIT.value,
) {
    enum class FitnessSampleType(val value: Int) {
        SAMPLE_UNSET(0),
        STEPS(1),
        WALKING_DISTANCE(2),
        WHEELCHAIR_DISTANCE(3),
        CALORIES(4),
        WHEELCHAIR_PUSHES(5),
        EXERCISE_TIME(6);
    }

    /**
     * sourceType defaults to GOOGLE_FIT's code, 2.
     */
    enum class FitnessSourceType(val value: Int) {
        SOURCE_UNSET(0),
        HEALTHKIT(1),
        GOOGLE_FIT(2),
        APPLE_WATCH(3),
        GPS(4),
        ANDROID_SENSOR_HUB(5);
    }
}
