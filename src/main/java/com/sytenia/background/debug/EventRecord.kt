/*
 * Room entity for one recorded event row; an id of 0 lets Room generate the key, and the service
 * column defaults to -1.
 */
package com.sytenia.background.debug

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class EventRecord(
  @PrimaryKey(autoGenerate = true)
  @NonNull
  val id: Int,
  val context: String,
  val type: String,
  val timestamp: Long,
  val latitude: Double,
  val longitude: Double,
  @ColumnInfo(defaultValue = "-1")
  var service: Int,
  var json: String?
)
