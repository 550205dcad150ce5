/*
 * Defines the Room table that tracks memory units, one row per content item and tested dimension,
 * keyed by a string id the caller supplies. The unique index on content_type, content_id and
 * dimension allows at most one row per triple, so inserting a duplicate triple conflicts even
 * under a different id.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Represents a memory tracking task for a specific dimension of content.
 *
 * Memory unit = (contentType, contentId, dimension).
 * One content item can have multiple memory unit dimensions.
 */
@Entity(
    tableName = "memory_units",
    indices = [
        Index(value = ["content_type", "content_id", "dimension"], unique = true),
    ],
)
/**
 * Units are switched off through isActive and deactivatedAt instead of being deleted; timestamps
 * are plain strings in whatever format callers write, and revision is 0 both in Kotlin and as the
 * column default.
 */
data class MemoryUnit(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "content_type")
    val contentType: String = DEFAULT_CONTENT_TYPE,        // word / grammar

    @ColumnInfo(name = "content_id")
    val contentId: Long,

    val dimension: String = DEFAULT_DIMENSION,

    @ColumnInfo(name = "is_active")
    val isActive: Boolean = true,

    @ColumnInfo(name = "created_at")
    val createdAt: String,

    @ColumnInfo(name = "deactivated_at")
    val deactivatedAt: String? = null,                     // When deactivated, if applicable

    @ColumnInfo(name = "revision", defaultValue = "0")
    val revision: Int = 0,
) {
    /**
     * Constructor defaults use these constants, so a unit built without contentType or dimension
     * is a word recognition unit; grammar units must pass GRAMMAR_CONTENT_TYPE explicitly.
     */
    companion object {
        const val DEFAULT_DIMENSION = "recognition"
        const val DEFAULT_CONTENT_TYPE = "word"
        const val GRAMMAR_CONTENT_TYPE = "grammar"
    }
}
