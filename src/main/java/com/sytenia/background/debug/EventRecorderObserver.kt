package com.sytenia.background.debug

import androidx.room.InvalidationTracker

/**
 * Runs block whenever the EventRecord table changes.
 */
class EventRecorderObserver(private val block: () -> Unit) : InvalidationTracker.Observer("EventRecord") {
  override fun onInvalidated(tables: Set<String>) = block()
}
