/*
 * Room data access for exposure_log, one row per experiment variant shown to the learner. Rows
 * with synced_at NULL are still to be uploaded; markSynced stamps them after the upload.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelrefen.japanese.data.db.entity.ExposureLogEntry

@Dao
interface ExposureLogDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: ExposureLogEntry)

    @Query("SELECT * FROM exposure_log WHERE synced_at IS NULL ORDER BY occurred_at LIMIT :limit")
    suspend fun pending(limit: Int): List<ExposureLogEntry>

    @Query("SELECT COUNT(*) FROM exposure_log WHERE experiment_id = :experimentId")
    suspend fun countFor(experimentId: String): Int

    // dayPrefix 形如 "2024-05-01%"
    @Query("SELECT COUNT(*) FROM exposure_log WHERE experiment_id = :experimentId AND occurred_at LIKE :dayPrefix")
    suspend fun countOnDay(experimentId: String, dayPrefix: String): Int

    @Query("UPDATE exposure_log SET synced_at = :at WHERE uuid IN (:uuids)")
    suspend fun markSynced(uuids: List<String>, at: String)
}
