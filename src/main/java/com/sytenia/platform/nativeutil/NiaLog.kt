package com.sytenia.platform.nativeutil

/** Levels in order of severity. */
enum class NiaLogLevel {
    TRACE,
    VERBOSE,
    WARNING,
    ERROR
}

interface NiaLogHandler {
    fun log(channelName: String, level: NiaLogLevel, message: String)
}

/**
 * Nothing is logged until the host sets _logHandler; levels below minimumLevel are left out.
 */
object NiaLog {
    var _logHandler: NiaLogHandler? = null

    var minimumLevel = NiaLogLevel.TRACE

    const val defaultChannelName = "Nia"

    fun isLevelEnabled(channelName: String, level: NiaLogLevel): Boolean = level >= minimumLevel
}

object NiaAssert {
    fun that(condition: Boolean) {
        if (!condition) fail("Assertion failed")
    }

    /** Logs the message as an error, then throws. */
    fun fail(message: String) {
        NiaLog._logHandler?.log(NiaLog.defaultChannelName, NiaLogLevel.ERROR, message)
        throw AssertionError(message)
    }
}
