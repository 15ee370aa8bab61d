package com.sytenia.background.debug

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventRecordDao {
  @Insert
  fun recordEvent(record: EventRecord)

  @Query("DELETE FROM EventRecord")
  fun clearEventRecords()

  @Query("SELECT COUNT(*) FROM EventRecord")
  fun count(): Int

  /** Oldest first. */
  @Query("SELECT json FROM EventRecord ORDER BY timestamp, id")
  fun eventsJson(): Array<String>

  /** The newest record's timestamp, or 0 when there is none. */
  @Query("SELECT MAX(timestamp) FROM EventRecord")
  fun timestamp(): Long
}
