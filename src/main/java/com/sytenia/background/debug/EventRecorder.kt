/*
 * Keeps one shared Room database of event records and offers insert, clear, count, JSON export and
 * timestamp queries, each run under a lock on the database. Native handles added through
 * addObserver get storeUpdated calls when the invalidation tracker reports a change, and close
 * drops them and shuts the database.
 */
package com.sytenia.background.debug

import android.content.Context
import androidx.room.Room
import com.sytenia.bgcore.util.SingletonHolder

class EventRecorder private constructor(context: Context) {

  companion object : SingletonHolder<EventRecorder, Context>(::EventRecorder) {
    @JvmStatic
    override fun getInstance(parameter: Context): EventRecorder {
      return super.getInstance(parameter)
    }
  }

  /**
   * A schema version change drops all records instead of migrating them, and main-thread queries
   * are allowed so these blocking calls do not throw on the UI thread.
   */
  val db = Room.databaseBuilder(context, EventRecordDatabase::class.java, "EventRecordsDatabase")
    .fallbackToDestructiveMigration().allowMainThreadQueries().build()

  // Notifies the native side that the records changed for the given handle
  external fun storeUpdated(handle: Long)

  val handles = ArrayList<Long>()
  /**
   * Forwards each invalidation to every registered handle; the lock stops addObserver and close
   * from changing the list while it is being iterated.
   */
  val observer = EventRecorderObserver {
    synchronized(handles) {
      handles.forEach { storeUpdated(it) }
    }
  }

  fun addObserver(handle: Long) {
    synchronized(handles) {
      handles.add(handle)
    }
  }

  init {
    db.invalidationTracker.addObserver(observer)
  }

  fun recordEvent(
    context: String,
    type: String,
    timestamp: Long,
    latitude: Double,
    longitude: Double,
    service: Int,
    json: String
  ) {
    synchronized(db) {
      val eventRecord = EventRecord(
        0,
        context,
        type,
        timestamp,
        latitude,
        longitude,
        service,
        json
      )

      db.eventRecordDao().recordEvent(eventRecord)
    }
  }

  fun clearEventRecords() {
    synchronized(db) {
      db.eventRecordDao().clearEventRecords()
    }
  }

  fun count(): Int {
    synchronized(db) {
      return db.eventRecordDao().count()
    }
  }

  fun getEventRecordsJson(): Array<String> {
    synchronized(db) {
      return db.eventRecordDao().eventsJson()
    }
  }

  fun getTimestamp(): Long {
    synchronized(db) {
      return db.eventRecordDao().timestamp()
    }
  }

  fun close() {
    synchronized(handles) {
      handles.clear()
    }
    synchronized(db) {
      db.invalidationTracker.removeObserver(observer)
      db.close()
    }
  }
}
