/*
 * Room entity for the exposure_log table; each row records one experiment variant exposure under a
 * caller-supplied uuid string, with timestamps stored as strings.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * New rows get a null syncedAt by default, and the synced_at index lets queries that filter on
 * that column avoid a full table scan.
 */
@Entity(
    tableName = "exposure_log",
    indices = [Index("synced_at")],
)
data class ExposureLogEntry(
    @PrimaryKey val uuid: String,
    @ColumnInfo(name = "experiment_id") val experimentId: String,
    val variant: String,
    @ColumnInfo(name = "occurred_at") val occurredAt: String,
    val context: String? = null,
    @ColumnInfo(name = "synced_at") val syncedAt: String? = null,
)
