package com.sytenia.background

/**
 * The geofence transitions native code is told about.
 */
enum class GeofenceEvent(val value: Int) {
    UNDEFINED(0),
    ENTERED(1),
    EXITED(2),
    DWELLED(3);
}

enum class VisitEvent(val value: Int) {
    ARRIVED(0);
}
