/*
 * Room row recording that a mission was completed on a given date string.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique (date, mission_id) index lets each mission be recorded at most once per date.
 */
@Entity(
    tableName = "daily_mission_completions",
    indices = [Index(value = ["date", "mission_id"], unique = true)]
)
data class DailyMissionCompletion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    @ColumnInfo(name = "mission_id") val missionId: String,
    @ColumnInfo(name = "completed_at") val completedAt: String
)
