/*
 * The two session operations: starting a session and stopping it.
 */
package com.sytenia.background.breadcrumb

enum class SessionOperation {
    START,
    STOP
}
