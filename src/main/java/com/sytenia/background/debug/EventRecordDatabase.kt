/*
 * Room database of the EventRecord table at schema version 1, reached through eventRecordDao.
 */
package com.sytenia.background.debug

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [EventRecord::class], version = 1, exportSchema = false)
abstract class EventRecordDatabase : RoomDatabase() {
  abstract fun eventRecordDao(): EventRecordDao
}
