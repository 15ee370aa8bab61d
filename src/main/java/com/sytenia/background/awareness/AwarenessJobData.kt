/*
 * Carries an awareness action and optional geofence details between a GeofencingEvent and
 * WorkManager Data. One constructor takes a raw action and throws on null. Another fills the
 * geofence fields from an event under a fixed geofence-transition action, and the last rebuilds
 * them from Data. toData writes only non-null fields and the Data constructor reads only keys that
 * are present, so absent values round-trip as null instead of 0.
 */
package com.sytenia.background.awareness

import androidx.work.Data
import com.google.android.gms.location.GeofencingEvent

class AwarenessJobData(
    action: String?
) {
    /**
     * A Data without the action key reaches here as null and throws.
     */
    val awarenessAction: String = action ?: throw NullPointerException("Action must not be null")

    constructor(
        geofencingEvent: GeofencingEvent
    ) : this("com.sytenia.GeofenceTransition") {
        this.geofenceErrorCode = if (geofencingEvent.hasError()) {
            geofencingEvent.errorCode
        } else {
            null
        }
        this.geofenceTransition = geofencingEvent.geofenceTransition
        this.triggerLatitude = geofencingEvent.triggeringLocation?.latitude
        this.triggerLongitude = geofencingEvent.triggeringLocation?.longitude
        // An event with no triggering geofences stores null, so toData writes no id array.
        this.geofenceIds = if (geofencingEvent.triggeringGeofences.isEmpty()) {
            null
        } else {
            ArrayList<String>(geofencingEvent.triggeringGeofences.size).apply {
                geofencingEvent.triggeringGeofences.forEach {
                    add(it.requestId)
                }
            }
        }
    }

    constructor(data: Data) : this(
        data.getString(ACTION_KEY)
    ) {
        val keys = data.keyValueMap.keys
        // Presence is checked first because getInt and getDouble return their default for a
        // missing key, so a stored error code of 0 stays distinct from no error code.
        if (keys.contains(GEOFENCE_ERROR_CODE_KEY))
            this.geofenceErrorCode = data.getInt(GEOFENCE_ERROR_CODE_KEY, 0)
        if (keys.contains(GEOFENCE_TRANSITION_KEY))
            this.geofenceTransition = data.getInt(GEOFENCE_TRANSITION_KEY, 0)
        if (keys.contains(TRIGGER_LATITUDE_KEY))
            this.triggerLatitude = data.getDouble(TRIGGER_LATITUDE_KEY, 0.0)
        if (keys.contains(TRIGGER_LONGITUDE_KEY))
            this.triggerLongitude = data.getDouble(TRIGGER_LONGITUDE_KEY, 0.0)
        data.getStringArray(GEOFENCE_IDS_KEY)?.also {
            this.geofenceIds = ArrayList<String>(it.size).apply { addAll(it) }
        }
    }

    fun toData(): Data {
        return Data.Builder()
            .putString(ACTION_KEY, awarenessAction)
            .apply {
                geofenceErrorCode?.apply {
                    putInt(GEOFENCE_ERROR_CODE_KEY, this)
                }
                geofenceTransition?.apply {
                    putInt(GEOFENCE_TRANSITION_KEY, this)
                }
                triggerLatitude?.apply {
                    putDouble(TRIGGER_LATITUDE_KEY, this)
                }
                triggerLongitude?.apply {
                    putDouble(TRIGGER_LONGITUDE_KEY, this)
                }
                geofenceIds?.apply {
                    putStringArray(GEOFENCE_IDS_KEY, this.toTypedArray())
                }
            }
            .build()
    }

    companion object {
        const val ACTION_KEY = "ACTION"
        const val GEOFENCE_ERROR_CODE_KEY = "GEOFENCE_ERROR_CODE"
        const val GEOFENCE_TRANSITION_KEY = "GEOFENCE_TRANSITION"
        const val TRIGGER_LATITUDE_KEY = "TRIGGER_LATITUDE"
        const val TRIGGER_LONGITUDE_KEY = "TRIGGER_LONGITUDE"
        const val GEOFENCE_IDS_KEY = "GEOFENCE_IDS"
    }

    /**
     * These initializers run as part of the primary constructor, before any secondary constructor
     * body, so the values set in those bodies are not reset to null.
     */
    var geofenceErrorCode: Int? = null
    var geofenceTransition: Int? = null
    var triggerLatitude: Double? = null
    var triggerLongitude: Double? = null
    var geofenceIds: ArrayList<String>? = null
}
