/*
 * Writes one GuestWordProgress as a row of guest_word_progress and overwrites any row it collides
 * with. Room calls createQuery to get the SQL, then calls bind for each entity to fill the 21
 * placeholders. The placeholders are filled in the same order as the column list. That order is
 * the only link between the two methods, so adding, removing or moving a column means editing the
 * SQL and bind together.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.pelrefen.japanese.data.db.entity.GuestWordProgress

/**
 * With OR REPLACE, a row that clashes on a key or unique constraint is deleted and this one is
 * written in its place. Every column then takes the entity's value, not only the fields that
 * changed.
 */
internal class ProgressInsertOrReplaceAdapter :
        EntityInsertAdapter<GuestWordProgress>() {
    /**
     * nullif(?, 0) sends an id of 0 as NULL. Any other id is stored exactly as given. For example,
     * id 0 becomes NULL, while id 7 stays 7.
     */
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `guest_word_progress` (`id`,`word_id`,`status`,`ease_factor`,`interval_days`,`repetitions`,`next_review_at`,`correct_count`,`incorrect_count`,`is_favorite`,`note`,`note_updated_at`,`favorite_updated_at`,`last_reviewed_at`,`avg_response_ms`,`difficulty_score`,`last_mode`,`stability`,`difficulty`,`self_assessed`,`total_reps`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
            statement: SQLiteStatement,
            entity: GuestWordProgress
    ) {
        // Indexes are 1-based and follow the column list: 1 is id, 2 is word_id, and 21 is
        // total_reps.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.wordId)
        statement.bindText(3, entity.status)
        statement.bindDouble(4, entity.easeFactor)
        statement.bindLong(5, entity.intervalDays.toLong())
        statement.bindLong(6, entity.repetitions.toLong())
        // Each nullable field is checked before binding. A null binds SQL NULL, and a value binds
        // with the matching type.
        val _tmpNextReviewAt: String? = entity.nextReviewAt
        if (_tmpNextReviewAt == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpNextReviewAt)
        }
        statement.bindLong(8, entity.correctCount.toLong())
        statement.bindLong(9, entity.incorrectCount.toLong())
        // Booleans are stored as integers: true binds 1 and false binds 0. selfAssessed at index
        // 20 follows the same rule.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpNote)
        }
        val _tmpNoteUpdatedAt: String? = entity.noteUpdatedAt
        if (_tmpNoteUpdatedAt == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpNoteUpdatedAt)
        }
        val _tmpFavoriteUpdatedAt: String? = entity.favoriteUpdatedAt
        if (_tmpFavoriteUpdatedAt == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpFavoriteUpdatedAt)
        }
        val _tmpLastReviewedAt: String? = entity.lastReviewedAt
        if (_tmpLastReviewedAt == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, _tmpLastReviewedAt)
        }
        // Int fields are widened with toLong because SQLite integer binding takes a 64-bit value.
        // The widening cannot change the number.
        val _tmpAvgResponseMs: Int? = entity.avgResponseMs
        if (_tmpAvgResponseMs == null) {
            statement.bindNull(15)
        } else {
            statement.bindLong(15, _tmpAvgResponseMs.toLong())
        }
        val _tmpDifficultyScore: Double? = entity.difficultyScore
        if (_tmpDifficultyScore == null) {
            statement.bindNull(16)
        } else {
            statement.bindDouble(16, _tmpDifficultyScore)
        }
        val _tmpLastMode: String? = entity.lastMode
        if (_tmpLastMode == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmpLastMode)
        }
        val _tmpStability: Double? = entity.stability
        if (_tmpStability == null) {
            statement.bindNull(18)
        } else {
            statement.bindDouble(18, _tmpStability)
        }
        val _tmpDifficulty: Double? = entity.difficulty
        if (_tmpDifficulty == null) {
            statement.bindNull(19)
        } else {
            statement.bindDouble(19, _tmpDifficulty)
        }
        val _tmp_1: Int = if (entity.selfAssessed) 1 else 0
        statement.bindLong(20, _tmp_1.toLong())
        statement.bindLong(21, entity.totalReps.toLong())
    }
}
