/*
 * Stores one row per date of a guest's check-in and study counters. The same activity test is
 * given twice: as a Kotlin property for loaded rows and as an SQL fragment for queries. The two
 * must match when a counter is added.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 访客本地打卡与每日统计。
 */
@Entity(
    tableName = "guest_daily_stats",
    indices = [
        Index(value = ["date"], unique = true),
        Index(value = ["checked_in", "date"])
    ]
)
/**
 * Because the date index is unique, a second insert for the same date conflicts instead of adding
 * a duplicate. Room assigns the id when it is left at 0.
 */
data class GuestDailyStats(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    @ColumnInfo(name = "checked_in") val checkedIn: Boolean = true,
    @ColumnInfo(name = "words_learned") val wordsLearned: Int = 0,
    @ColumnInfo(name = "words_reviewed") val wordsReviewed: Int = 0,
    @ColumnInfo(name = "study_minutes") val studyMinutes: Int = 0,
    @ColumnInfo(name = "study_seconds") val studySeconds: Int = 0,
    @ColumnInfo(name = "grammar_learned") val grammarLearned: Int = 0,
    @ColumnInfo(name = "grammar_reviewed") val grammarReviewed: Int = 0,
    @ColumnInfo(name = "conjugation_reps") val conjugationReps: Int = 0
) {
    /**
     * studyMinutes and studySeconds are not counted. For example, checkedIn false with 0 learned
     * and 2 reviewed gives true.
     */
    val hasStudyActivity: Boolean
        get() = checkedIn ||
            wordsLearned + wordsReviewed +
            grammarLearned + grammarReviewed +
            conjugationReps > 0

    companion object {
        /**
         * COALESCE turns NULL counters into 0, so one NULL cannot make the whole sum NULL and drop
         * the row.
         */
        const val HAS_STUDY_ACTIVITY_SQL =
            "(checked_in = 1 OR (COALESCE(words_learned,0) + COALESCE(words_reviewed,0) + " +
                "COALESCE(grammar_learned,0) + COALESCE(grammar_reviewed,0) + " +
                "COALESCE(conjugation_reps,0)) > 0)"
    }
}
