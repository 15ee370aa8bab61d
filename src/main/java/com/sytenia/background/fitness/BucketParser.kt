package com.sytenia.background.fitness

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.sytenia.background.fitness.AndroidFitnessSample.FitnessSampleType
import java.util.concurrent.TimeUnit

/**
 * Encapsulates the logic for pulling data points easily out of a set of buckets, and converting
 * those data points into [AndroidFitnessSample]s.
 */
internal class BucketParser(
    private val buckets: Iterable<Bucket>,
    private val acceptManual: Boolean
) {

    /**
     * @param dataType A DataType object from GMS Fitness.
     * @param fitnessSampleType A @FitnessSampleType arg corresponding to [dataType].
     * @param field The [Field] to extract as value; for example, Field.FIELD_STEPS when reading
     *   [DataType.TYPE_STEP_COUNT_DELTA].
     */
    fun validSamples(
        dataType: DataType,
        fitnessSampleType: FitnessSampleType,
        field: Field
    ): Iterable<AndroidFitnessSample> {
        // Samples with a value of zero or less are dropped. This also drops fields in formats
        // other than int or float, which doubleValue reads as 0.0.
        return dataPoints(buckets, dataType)
            .map { dataPoint -> dataPoint.toFitnessSample(fitnessSampleType, field) }
            .filter { fitnessSample -> fitnessSample.value > 0 }
            .toList()
    }

    /**
     * Extracts the collection of DataPoints given from [buckets]. It is expected that these are
     * sets of [dataType], enforced by the use of [getDataSet].
     */
    private fun dataPoints(buckets: Iterable<Bucket>, dataType: DataType): List<DataPoint> {
        // A bucket with no data set for dataType adds nothing rather than failing. Points keep
        // their bucket order.
        val dataPoints = buckets.flatMap { bucket -> bucket.getDataSet(dataType)?.dataPoints ?: emptyList() }.toList()
        return if (acceptManual) dataPoints else dataPoints.filter { !it.originalDataSource.streamName!!.contains("user_input") }
    }

    /** Produces a rich [AndroidFitnessSample] from this [DataPoint], extracting [Field] as a value. */
    private fun DataPoint.toFitnessSample(
        fitnessSampleType: FitnessSampleType,
        field: Field
    ): AndroidFitnessSample =
        AndroidFitnessSample(
            sampleType = fitnessSampleType.value,
            getStartTime(TimeUnit.MILLISECONDS),
            getEndTime(TimeUnit.MILLISECONDS),
            doubleValue(field),
            dataSource,
            originalDataSource
        )

    /** Checks field type and extracted the corresponding value using the proper accessor. */
    private fun DataPoint.doubleValue(field: Field): Double {
        val value = getValue(field)
        // An int field of 1200 steps becomes 1200.0. Only FORMAT_INT32 and FORMAT_FLOAT are read.
        return when (field.format) {
            Field.FORMAT_INT32 -> value.asInt().toDouble()
            Field.FORMAT_FLOAT -> value.asFloat().toDouble()
            else -> 0.0
        }
    }
}
