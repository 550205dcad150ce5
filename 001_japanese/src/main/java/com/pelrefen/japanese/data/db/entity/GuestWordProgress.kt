/*
 * Stores one word's study progress as a Room row, holding scheduling counters, FSRS values and a
 * note and favorite flag. mergeMetadata settles an incoming note and favorite against the stored
 * ones field by field and returns a new copy. The private helpers parse timestamps and break ties
 * with a byte order.
 */
package com.pelrefen.japanese.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.pelrefen.japanese.domain.algorithm.FSRSCard
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * The unique word_id index allows only one progress row per word, so a second row with the same
 * word_id violates the constraint.
 */
@Entity(
    tableName = "guest_word_progress",
    indices = [
        Index(value = ["word_id"], unique = true),
        Index(value = ["next_review_at", "status"]),
    ],
)
data class GuestWordProgress(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    @ColumnInfo(name = "word_id")
    val wordId: Long,

    val status: String = "new",

    @ColumnInfo(name = "ease_factor")
    val easeFactor: Double = 2.5,

    @ColumnInfo(name = "interval_days")
    val intervalDays: Int = 0,

    val repetitions: Int = 0,

    @ColumnInfo(name = "next_review_at")
    val nextReviewAt: String? = null,

    @ColumnInfo(name = "correct_count")
    val correctCount: Int = 0,

    @ColumnInfo(name = "incorrect_count")
    val incorrectCount: Int = 0,

    @ColumnInfo(name = "is_favorite")
    val isFavorite: Boolean = false,

    val note: String? = null,

    @ColumnInfo(name = "note_updated_at")
    val noteUpdatedAt: String? = null,

    @ColumnInfo(name = "favorite_updated_at")
    val favoriteUpdatedAt: String? = null,

    @ColumnInfo(name = "last_reviewed_at")
    val lastReviewedAt: String? = null,

    @ColumnInfo(name = "avg_response_ms")
    val avgResponseMs: Int? = null,

    @ColumnInfo(name = "difficulty_score")
    val difficultyScore: Double? = 0.5,

    @ColumnInfo(name = "last_mode")
    val lastMode: String? = null,

    // FSRS fields; fsrsCard is null until both are set
    val stability: Double? = null,

    val difficulty: Double? = null,

    @ColumnInfo(name = "self_assessed")
    val selfAssessed: Boolean = false,

    @ColumnInfo(name = "total_reps")
    val totalReps: Int = 0,
) {
    val fsrsCard: FSRSCard? get() = if (stability != null && difficulty != null) FSRSCard(stability, difficulty) else null

    // Note and favorite are decided separately. The incoming value wins when its timestamp parses
    // and is newer, or when the local timestamp is missing or unparsable. If neither side has a
    // timestamp, the incoming value wins only when acceptLegacy is true.
    fun mergeMetadata(note: String?, noteUpdatedAt: String?, favorite: Boolean, favoriteUpdatedAt: String?, acceptLegacy: Boolean): GuestWordProgress {
        val remoteNoteAt = noteUpdatedAt.parseInstant()
        val localNoteAt = this.noteUpdatedAt.parseInstant()
        val remoteFavoriteAt = favoriteUpdatedAt.parseInstant()
        val localFavoriteAt = this.favoriteUpdatedAt.parseInstant()
        // An incoming timestamp that is present but unparsable gives null here and a false
        // fallback, so it never replaces the note. When timestamps are equal, the byte order
        // decides: incoming "b" beats local "a".
        val applyNote = remoteNoteAt?.let { remote ->
            localNoteAt == null ||
                remote > localNoteAt ||
                (remote == localNoteAt && compareUtf8(note.orEmpty(), this.note.orEmpty()) > 0)
        } ?: (noteUpdatedAt == null && this.noteUpdatedAt == null && acceptLegacy)
        // When timestamps are equal, the incoming value wins only if it is true, so a tie can set
        // the favorite on but never clear it.
        val applyFavorite = remoteFavoriteAt?.let { remote ->
            localFavoriteAt == null ||
                remote > localFavoriteAt ||
                (remote == localFavoriteAt && favorite && !isFavorite)
        } ?: (favoriteUpdatedAt == null && this.favoriteUpdatedAt == null && acceptLegacy)
        // An empty incoming note is stored as null. Each timestamp moves with its own field, so a
        // skipped field keeps both its value and its time.
        return copy(
            isFavorite = if (applyFavorite) favorite else isFavorite,
            note = if (applyNote) note?.ifEmpty { null } else this.note,
            noteUpdatedAt = if (applyNote) noteUpdatedAt else this.noteUpdatedAt,
            favoriteUpdatedAt = if (applyFavorite) favoriteUpdatedAt else this.favoriteUpdatedAt,
        )
    }

    // Compares unsigned UTF-8 bytes first and then length: "a" against "ab" is negative because
    // the shared prefix matches and "a" is shorter.
    private fun compareUtf8(a: String, b: String): Int {
        val ab = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        for (i in 0 until minOf(ab.size, bb.size)) {
            val result = (ab[i].toInt() and 0xFF).compareTo(bb[i].toInt() and 0xFF)
            if (result != 0) return result
        }
        return ab.size.compareTo(bb.size)
    }

    // Tries an ISO string with an offset first, then one without an offset read as UTC. Null or
    // unparsable text yields null.
    private fun String?.parseInstant(): Instant? = this?.let { text ->
        runCatching { OffsetDateTime.parse(text).toInstant() }
            .getOrElse { runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }.getOrNull() }
    }
}
