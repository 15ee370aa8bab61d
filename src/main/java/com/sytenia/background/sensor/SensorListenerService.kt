/*
 * Keeps a foreground service attached to the step counter sensor and turns its running count into
 * timed step-delta samples that pile up as a JSON array in SensorPreferences. Each sensor event
 * flows from onSensorChanged into saveSensorSample, which compares the reading with the stored
 * totalSteps and lastQuery and saves at most one sample per minute. Those two preferences are
 * shared with SensorJobDispatcher, which sets lastQuery when scheduling and resets it to 0 when
 * unscheduling. The foreground notification is built once in onCreate and, for playground builds,
 * replaced with the latest step total.
 */
package com.sytenia.background.sensor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.R
import com.sytenia.background.fitness.AndroidFitnessSample
import java.sql.Timestamp
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * SensorListenerService is an android foreground [Service] to wakeup and register to sensor's sample updates.
 */
internal class SensorListenerService : Service(), SensorEventListener {

    /**
     * Lazy because applicationContext can't be used until the service has been attached to its
     * context, which happens after construction.
     */
    private val sensorPrefs: SensorPreferences by lazy { SensorPreferences(applicationContext) }
    /**
     * The same id goes to startForeground and to notify, so each update replaces the foreground
     * notification instead of adding another.
     */
    private val notificationId = 1078093512
    private val notificationActivityRequestCode = 2119984458
    /**
     * Computed on each read, and used both to create the channel and to build notifications on O
     * and above, so the two always match.
     */
    private val channelId: String get() = "${application.packageName}Sensor"
    private val defaultTitle: String get() = getString(R.string.adventure_sync_enabled)
    private val defaultMessage: String get() = getString(R.string.default_notification_message)

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("SensorListenerService", "Init and register sensor listener, start listening to sensor events")

        // Register a listener for the step counter sensor
        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        val stepCountSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        sensorManager.registerListener(this, stepCountSensor, SensorManager.SENSOR_DELAY_NORMAL)

        // Notification channels exist only from Android O, and notifications there must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // Create the initial foreground notification and run this service in the foreground
        startForeground(notificationId, getForegroundNotification(defaultTitle, defaultMessage))
    }

    override fun onDestroy() {
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("SensorListenerService", "onStartCommand")
        // If the system kills the service, START_STICKY asks it to recreate it, possibly with a
        // null intent, which this method never reads.
        return START_STICKY
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.i("SensorListenerService", "onAccuracyChanged: Sensor: $sensor; accuracy: $accuracy")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == Sensor.TYPE_STEP_COUNTER) {
                // The step counter reports total steps since boot as a float, cut here to an Int.
                val totalSteps = it.values[0].toInt()
                saveSensorSample(totalSteps)
            }
        }
    }

    private fun saveSensorSample(totalSteps: Int) {
        // With a stored total of 1000, a reading of 1250 gives a delta of 250, while a reading of
        // 300 gives -50 and is reset to 300.
        var stepDelta = totalSteps - sensorPrefs.totalSteps

        // A counter below the stored total has restarted from zero, as after a reboot, so all of
        // its steps are new.
        if (stepDelta < 0) {
            stepDelta = totalSteps
        }

        val now = Calendar.getInstance()
        now.time = Date()

        val lastQuery = sensorPrefs.lastQuery
        val newQuery = now.timeInMillis

        // Only write a sensor sample if it's been at least a minute since the last processed sensor sample
        if (newQuery - lastQuery < 60000) {
            // Returns before totalSteps is updated, so steps from skipped events are not lost and
            // are counted in the next accepted delta.
            return
        }

        // Both values are saved before the first-query check, so the first reading becomes the
        // baseline for later deltas.
        sensorPrefs.lastQuery = newQuery
        sensorPrefs.totalSteps = totalSteps

        // First query happens, no need to proceed since there is no previous query timestamp
        if (lastQuery == 0L) {
            Log.i("SensorListenerService", "First query, returning.")
            // lastQuery is 0 when it was never set or after unscheduleSensorJob cleared it, and
            // the steps from such a reading are dropped.
            return
        }

        // Retrieve the sensor samples that have been cached
        val samples = mutableListOf<AndroidFitnessSample>()
        val sensorSamples = sensorPrefs.sensorSamples
        if (sensorSamples.isNotEmpty()) {
            // The cached string holds every sample saved so far, and each call decodes it fully
            // before appending one more.
            val samplesFromPrefs = Json.decodeFromString<Array<AndroidFitnessSample>>(sensorSamples)
            if (samplesFromPrefs.isNotEmpty()) {
                samples.addAll(samplesFromPrefs)
            }
        }

        // Limit the sample to at most the last 24 hours
        val startTime = maxOf(lastQuery, (newQuery - 86400000))

        // startTime is lastQuery clamped to no earlier than 24 hours before now, so a reading 30
        // hours after the last one spans only the final 24 hours yet still carries the whole
        // delta.
        val datasource = DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_RAW)
            .build()
        samples.add(
            AndroidFitnessSample(
                AndroidFitnessSample.FitnessSampleType.STEPS.value,
                startTime,
                newQuery,
                stepDelta.toDouble(),
                datasource,
                datasource,
                AndroidFitnessSample.FitnessSourceType.ANDROID_SENSOR_HUB.value
            ),
        )

        Log.d(
            "SensorListenerService",
            "Sample: $stepDelta stepDelta, $totalSteps totalSteps, start ${lastQuery.toLocalTime()}, end ${newQuery.toLocalTime()}, ${samples.size} samples in queue"
        )

        // The whole list is encoded again and overwrites the cache, so it grows by one entry for
        // each accepted reading.
        sensorPrefs.sensorSamples = Json.encodeToString(samples.toTypedArray())
        Log.d("SensorListenerService", "cached samples: ${sensorPrefs.sensorSamples}")

        // Update notification if set to the debug Playground build
        if (sensorPrefs.playgroundBuild) {
            displayTotalSteps()
        }
    }

    private fun createNotificationChannel() {
        val channel =
            NotificationChannel(
                channelId,
                "AdventureSync",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Don't vibrate or play a notification sound
                enableVibration(false)
                // Null sound and attributes make the channel silent, and the channel keeps these
                // settings once it is created.
                setSound(null, null)
            }

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.createNotificationChannel(channel)
    }

    private fun displayTotalSteps() {
        // Reads the total that saveSensorSample has just stored.
        val notificationSubText = "Total steps: ${sensorPrefs.totalSteps}"
        updateForegroundNotification(defaultTitle, notificationSubText)
    }

    private fun getForegroundNotification(mainText: String, subText: String): Notification {
        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(baseContext, channelId)
            } else {
                // Before O there are no channels, so vibration and sound are switched off on each
                // notification instead.
                NotificationCompat.Builder(baseContext).apply {
                    // Disable vibration and sound
                    setVibrate(null)
                    setSound(null)
                }
            }
        // Above Q the PendingIntent is built as FLAG_MUTABLE, and on Q and below as
        // FLAG_UPDATE_CURRENT.
        val intentFlag =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT

        val notificationIntent =
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)

        // A fixed request code means each rebuild refers to the same PendingIntent, opening the
        // app's launch activity.
        val contentIntent =
            PendingIntent.getActivity(
                this,
                notificationActivityRequestCode,
                notificationIntent,
                intentFlag
            )

        notificationBuilder
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setContentTitle(mainText)
            .setContentText(subText)
            .setSmallIcon(applicationContext.applicationInfo.icon)
            .setContentIntent(contentIntent)

        return notificationBuilder.build()
    }

    private fun updateForegroundNotification(mainText: String, subText: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = getForegroundNotification(mainText, subText)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * On O and above this gives a UTC ISO-8601 instant, and below O the Timestamp string in the
     * default time zone, so log lines differ by API level.
     */
    private fun Long.toLocalTime(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val instant = Instant.ofEpochMilli(this)
            DateTimeFormatter.ISO_INSTANT.format(instant)
        } else {
            val timestamp = Timestamp(this)
            timestamp.toString()
        }
    }
}
