/*
 * Carries the settings that createSessionController receives for one session.
 */
package com.sytenia.background.breadcrumb

data class SessionInfo(
  val context: String,
  val durationS: Long,
  val minUpdateInterval: Int,
  val notificationMessage: String
)
