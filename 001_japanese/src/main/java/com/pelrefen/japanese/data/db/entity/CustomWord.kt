/*
 * Room row for a user-made dictionary entry; the companion converts between its generated id and
 * the negative ID that word lists use in place of a dictionary ID.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A user-created dictionary entry that can be used in word lists.
 *
 * Custom words get stable negative word IDs in lists so they stay apart from
 * positive `words.id` values.
 *
 *   listWordId = -(customWordId + LIST_ID_OFFSET)   // e.g., id=1 → listWordId=-1000000001
 */
@Entity(tableName = "custom_words")
data class CustomWord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val surface: String,
    val reading: String? = null,
    val meaning: String? = null,
    val note: String? = null,
    val source: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: String
) {
    /** Synthetic word ID used in word lists. Negative so it never collides with dictionary IDs. */
    val listWordId: Long get() = listId(id)

    companion object {
        const val LIST_ID_OFFSET = 1_000_000_000L

        // The default id of 0 maps to -1000000000.
        fun listId(customWordId: Long) = -(customWordId + LIST_ID_OFFSET)
        // Inverse of listId: any value above -LIST_ID_OFFSET gives null, including every positive
        // dictionary ID, while -1000000001 gives 1.
        fun customWordId(listWordId: Long): Long? =
            if (listWordId <= -LIST_ID_OFFSET) -listWordId - LIST_ID_OFFSET else null
    }
}
