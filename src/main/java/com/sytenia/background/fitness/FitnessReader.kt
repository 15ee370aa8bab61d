/*
 * Reads aggregated steps, distance and calories from the Google Fit history client for the window
 * since the previous read, and turns the callback-based task into a suspend call. The window start
 * is FitnessPreferences.lastQuery, which the dispatcher seeds and clears. On success, samples are
 * filtered by BucketParser, and running totals and a query count are added to the same
 * preferences. The first call only records the time and returns an empty list. A failed read puts
 * the old time back and also returns an empty list, so every path resumes the continuation once.
 */
package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.sytenia.background.Defaults
import com.sytenia.background.fitness.AndroidFitnessSample.FitnessSampleType
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A suspend function to query Google Fitness SDK for a range of data starting from since the last
 * query and ending now.
 */
suspend fun queryFitnessData(
    context: Context,
    account: GoogleSignInAccount
): List<AndroidFitnessSample> =
    suspendCoroutine { continuation ->
      val defaults = Defaults(context)
      val prefs = FitnessPreferences(context)
      val lastQuery = prefs.lastQuery
      Log.i(TAG, "Last queried @ $lastQuery.")

      val cal = Calendar.getInstance()
      cal.time = Date()
      val now = cal.timeInMillis
      // The window is advanced before the read, and set back if the read fails, so that interval
      // is queried again.
      prefs.lastQuery = now

      // Zero means no earlier read, so there is no start point; the window begins at the time just
      // stored.
      if (lastQuery == 0L) {
        Log.i(TAG, "First query, returning.")
        continuation.resume(emptyList())
        return@suspendCoroutine
      }

      val sampleAgeCutoff = now - defaults.maximumSampleAgeMilliseconds
      // The start is clamped to the maximum sample age; if the last read was 10 h ago and the
      // maximum age is 6 h, only the last 6 h are queried and the older data is never read.
      val startTime = Math.max(lastQuery, sampleAgeCutoff)
      val endTime = now
      Log.i(TAG, "Querying $startTime to $endTime.")

      // Steps come from the estimated-steps stream that Google Play services derives, while
      // calories and distance use their default aggregate sources.
      val estimatedStepsDataSource =
          DataSource.Builder()
              .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
              .setType(DataSource.TYPE_DERIVED)
              .setStreamName("estimated_steps")
              .setAppPackageName("com.google.android.gms")
              .build()

      val readRequest =
          DataReadRequest.Builder()
              .aggregate(estimatedStepsDataSource)
              .aggregate(DataType.TYPE_CALORIES_EXPENDED)
              .aggregate(DataType.TYPE_DISTANCE_DELTA)
              .bucketByActivitySegment(1, TimeUnit.MINUTES)
              .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
              .build()

      val fitnessHistoryClient = Fitness.getHistoryClient(context, account)
      fitnessHistoryClient
          .readData(readRequest)
          .addOnSuccessListener { buckets ->
            val parser = BucketParser(buckets.buckets, defaults.acceptManualFitnessSamples)
            // Get valid samples
            val fitnessSamples =
                parser.validSamples(
                    DataType.TYPE_STEP_COUNT_DELTA,
                    FitnessSampleType.STEPS,
                    Field.FIELD_STEPS) +
                    parser.validSamples(
                        DataType.TYPE_DISTANCE_DELTA,
                        FitnessSampleType.WALKING_DISTANCE,
                        Field.FIELD_DISTANCE) +
                    parser.validSamples(
                        DataType.TYPE_CALORIES_EXPENDED,
                        FitnessSampleType.CALORIES,
                        Field.FIELD_CALORIES)

            // Each step value is cut to Int before summing, so fractional parts are dropped;
            // distance and calories below are summed as floats.
            val numSteps = fitnessSamples.filter { it.sampleType == FitnessSampleType.STEPS.value }.sumBy { it.value.toInt()
            }
            val walkingDistance =
                fitnessSamples
                    .filter { it.sampleType == FitnessSampleType.WALKING_DISTANCE.value }
                    .fold(0f) { sum, sample -> sum + sample.value.toFloat() }
            val numCalories = fitnessSamples.filter { it.sampleType == FitnessSampleType.CALORIES.value }.fold(0f) {
              sum, sample -> sum + sample.value.toFloat()
            }

            Log.i(TAG, "Steps: $numSteps, Distance: $walkingDistance, Calories: $numCalories")

            // Totals only grow here; nothing in this function resets them, so each successful read
            // adds to the stored values.
            prefs.totalSteps += numSteps
            prefs.totalDistanceWalked += walkingDistance
            prefs.totalCalories += numCalories
            prefs.queryCount++

            Log.i(TAG, "Success!")
            continuation.resume(fitnessSamples)
          }
          .addOnFailureListener {
            Log.e(TAG, "Failed: $it.")
            // Restoring the old start time makes the next call query this failed interval again,
            // as described above.
            prefs.lastQuery = lastQuery
            continuation.resume(emptyList())
          }
    }

private const val TAG = "BgModeFitnessReader"

private const val MANUAL_INPUT_STREAM_NAME = "user_input"
