/*
 * Records daily mission completions and lists the mission ids completed for one date string.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.pelrefen.japanese.data.db.entity.DailyMissionCompletion

@Dao
interface MissionDao {
    /**
     * Conflicting inserts are skipped, not replaced or thrown.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCompletion(completion: DailyMissionCompletion)
    /**
     * The date must match the stored text exactly.
     */
    @Query("SELECT mission_id FROM daily_mission_completions WHERE date = :date")
    suspend fun getCompletedMissionIds(date: String): List<String>
}
