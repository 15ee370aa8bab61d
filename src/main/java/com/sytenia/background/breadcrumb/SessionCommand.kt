/*
 * Pairs a SessionOperation with the session context string it targets.
 */
package com.sytenia.background.breadcrumb

data class SessionCommand(
    val operation: SessionOperation,
    val context: String
)
