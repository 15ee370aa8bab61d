/*
 * Snapshot from querySession: remaining duration and whether the session is active.
 */
package com.sytenia.background.breadcrumb

data class SessionState(
  val remainingDurationS: Long,
  val sessionActive: Boolean
)
