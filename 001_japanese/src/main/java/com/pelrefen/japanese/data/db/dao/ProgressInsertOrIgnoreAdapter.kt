/*
 * Inserts one GuestWordProgress into guest_word_progress, but only when no conflicting row already
 * exists. Room takes the SQL from createQuery, then runs bind once per entity to fill the 21
 * positional placeholders. The binding order must line up with the column list in the SQL. A shift
 * of one index would put a value in the wrong column, or bind a type the column does not expect.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.pelrefen.japanese.data.db.entity.GuestWordProgress

/**
 * With OR IGNORE, a row that would break a key or unique constraint is skipped without an error.
 * The stored row keeps all its old values, so nothing in it is overwritten.
 */
internal class ProgressInsertOrIgnoreAdapter :
        EntityInsertAdapter<GuestWordProgress>() {
    /**
     * nullif(?, 0) stores an id of 0 as NULL and passes any nonzero id through unchanged.
     */
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `guest_word_progress` (`id`,`word_id`,`status`,`ease_factor`,`interval_days`,`repetitions`,`next_review_at`,`correct_count`,`incorrect_count`,`is_favorite`,`note`,`note_updated_at`,`favorite_updated_at`,`last_reviewed_at`,`avg_response_ms`,`difficulty_score`,`last_mode`,`stability`,`difficulty`,`self_assessed`,`total_reps`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
            statement: SQLiteStatement,
            entity: GuestWordProgress
    ) {
        // Positions 1 to 21 match id through total_reps in the order listed in the query.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.wordId)
        statement.bindText(3, entity.status)
        statement.bindDouble(4, entity.easeFactor)
        statement.bindLong(5, entity.intervalDays.toLong())
        statement.bindLong(6, entity.repetitions.toLong())
        // A null nextReviewAt binds NULL at index 7. Otherwise its text is bound, and the other
        // nullable fields follow the same pattern.
        val _tmpNextReviewAt: String? = entity.nextReviewAt
        if (_tmpNextReviewAt == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpNextReviewAt)
        }
        statement.bindLong(8, entity.correctCount.toLong())
        statement.bindLong(9, entity.incorrectCount.toLong())
        // isFavorite at index 10 and selfAssessed at index 20 are stored as 1 for true and 0 for
        // false.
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
        // A null avgResponseMs stays NULL rather than becoming 0, so the row can tell a missing
        // average apart from zero milliseconds.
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
