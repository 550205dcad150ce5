/*
 * Runs raw SQL over Room reader and writer connections to read review and study metrics and to
 * write two small fields, leaving all decisions to callers. Each method opens its own connection,
 * binds parameters by 1-based index in the order of the `?` marks, and steps through result rows
 * into counts, maps or sets. The only state shared across calls is the database. The companion
 * supplies the vocabulary-recall question type list and the timestamp parsers used when comparing
 * review times.
 */
package com.pelrefen.japanese.data.repository

import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime

/**
 * Thin SQL helpers over the memory_units, review_log, guest_word_progress and
 * guest_daily_stats tables. No scheduling and no decisions happen here.
 */
class MetricsStore(private val db: AppDatabase) {

    /**
     * Share of each normalized rating (index 0 = rating 1 … index 3 = rating 4) among
     * app-surface word reviews since [sinceIso] with the scheduler applied.
     * null when fewer than [minSamples] reviews were found.
     */
    suspend fun ratingDistribution(
        sinceIso: String,
        minSamples: Int,
    ): DoubleArray? {
        // Index is rating minus one; the SQL keeps ratings in 1..4, so the index stays in 0..3,
        // and GROUP BY yields one row per rating, so each slot is assigned once.
        val counts = IntArray(4)
        db.useReaderConnection { conn ->
            conn.usePrepared(
                "SELECT normalized_rating, COUNT(*) FROM review_log " +
                    "WHERE content_type = 'word' AND client_occurred_at >= ? " +
                    "AND surface = 'app' AND normalized_rating BETWEEN 1 AND 4 " +
                    "AND scheduler_applied = 1 GROUP BY normalized_rating",
            ) { st ->
                st.bindText(1, sinceIso)
                while (st.step()) {
                    counts[st.getLong(0).toInt() - 1] = st.getLong(1).toInt()
                }
            }
        }
        // Example: counts [2, 3, 5, 10] give total 20; with minSamples 20 the result is [0.1,
        // 0.15, 0.25, 0.5], with minSamples 21 it is null.
        val total = counts.sum()
        if (total < minSamples) return null
        return DoubleArray(4) { counts[it].toDouble() / total }
    }

    /**
     * Latest day with a check-in or any study activity, or null when there is none
     * or the stored date can't be parsed.
     */
    suspend fun lastStudyDate(): java.time.LocalDate? {
        // MAX over no matching rows still returns one row holding NULL, which is why the column is
        // null-checked before reading.
        var raw: String? = null
        db.useReaderConnection { conn ->
            conn.usePrepared(
                "SELECT MAX(date) FROM guest_daily_stats WHERE " +
                    "(checked_in = 1 OR (COALESCE(words_learned,0) + COALESCE(words_reviewed,0) + " +
                    "COALESCE(grammar_learned,0) + COALESCE(grammar_reviewed,0) + " +
                    "COALESCE(conjugation_reps,0)) > 0)",
            ) { st -> if (st.step() && !st.isNull(0)) raw = st.getText(0) }
        }
        // LocalDate.parse expects ISO yyyy-MM-dd text; any other format becomes null here instead
        // of throwing.
        return raw?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }
    }

    /**
     * content_ids whose most recent vocabulary-recall review (by julianday) was a wrong
     * answer, unless the word's `last_reviewed_at` is later than that review.
     * `client_occurred_at` may carry an offset; `last_reviewed_at` is read as local time.
     */
    suspend fun lastVerdictWrongContentIds(): Set<Long> {
        val out = HashSet<Long>()
        val types = VOCABULARY_RECALL_QUESTION_TYPES
        // One `?` per type; with the 14 listed types this gives 14 marks, used in both IN lists.
        val placeholders = types.joinToString(",") { "?" }
        db.useReaderConnection { conn ->
            val sql =
                "SELECT r.content_id, r.client_occurred_at, p.last_reviewed_at " +
                    "FROM review_log r " +
                    "JOIN (SELECT content_id, MAX(julianday(client_occurred_at)) AS latest " +
                    "      FROM review_log WHERE surface = 'app' AND content_type = 'word' " +
                    "AND question_type IN ($placeholders) GROUP BY content_id) m " +
                    "  ON m.content_id = r.content_id AND m.latest = julianday(r.client_occurred_at) " +
                    "JOIN guest_word_progress p ON p.word_id = r.content_id " +
                    "WHERE r.surface = 'app' AND r.content_type = 'word' " +
                    "AND r.verdict = 'wrong' AND r.question_type IN ($placeholders)"
            // The subquery finds each word's latest recall review time, and the outer filter keeps
            // a row only if a review at that exact time was wrong, so a word whose latest review
            // was right yields no row. The inner join also drops words with no guest_word_progress
            // row.
            conn.usePrepared(sql) { st ->
                // The type list is bound twice: once for the subquery, once for the outer filter.
                var i = 1
                // Subquery marks come first in the SQL text, so parameters 1..14 fill it and
                // 15..28 fill the outer IN list; the binding order must follow the text order.
                repeat(2) { for (t in types) st.bindText(i++, t) }
                while (st.step()) {
                    // Tries an offset-bearing timestamp first, then falls back to local-time
                    // parsing.
                    val wrongAt = parseInstant(st.getText(1))
                    val lastReviewedAfter =
                        if (st.isNull(2)) null else parseLocalInstant(st.getText(2))
                    // A word is skipped only when both times parse and the wrong answer is
                    // strictly earlier; if either is null or unparseable, the id is kept.
                    if (wrongAt != null && lastReviewedAfter != null && wrongAt.isBefore(lastReviewedAfter)) continue
                    // Several rows can share the latest time for one word; the HashSet collapses
                    // them to one id.
                    out.add(st.getLong(0))
                }
            }
        }
        return out
    }

    /** Every existing word recognition unit revision, keyed by content_id. */
    suspend fun unitRevisions(): Map<Long, Int> {
        val out = HashMap<Long, Int>()
        db.useReaderConnection { conn ->
            conn.usePrepared(
                "SELECT content_id, revision FROM memory_units " +
                    "WHERE content_type = 'word' AND dimension = ?",
            ) { st ->
                st.bindText(1, "recognition")
                // Only the recognition dimension is read, so each content_id maps to at most one
                // revision as returned by the query.
                while (st.step()) out[st.getLong(0)] = st.getLong(1).toInt()
            }
        }
        return out
    }

    /**
     * Establish the recognition unit at [revision]. Seeds it with revision 0 first
     * when missing, so the UPDATE below always has a row to change.
     */
    suspend fun setUnitRevision(
        contentId: Long,
        revision: Int,
        nowIso: String,
    ) {
        // Both statements share one writer connection, and the insert must come first: for a word
        // without a unit, the UPDATE alone would match no row.
        db.useWriterConnection { conn ->
            conn.usePrepared(
                "INSERT OR IGNORE INTO memory_units (id, content_type, content_id, dimension, " +
                    "is_active, created_at, revision) VALUES (?, 'word', ?, ?, 1, ?, 0)",
            ) { st ->
                st.bindText(1, java.util.UUID.randomUUID().toString())
                st.bindLong(2, contentId)
                st.bindText(3, "recognition")
                st.bindText(4, nowIso)
                st.step()
            }
            conn.usePrepared(
                "UPDATE memory_units SET revision = ? " +
                    "WHERE content_type = 'word' AND content_id = ? AND dimension = ?",
            ) { st ->
                st.bindLong(1, revision.toLong())
                st.bindLong(2, contentId)
                st.bindText(3, "recognition")
                st.step()
            }
        }
    }

    /** Writes only `guest_word_progress.next_review_at` for [wordId]. */
    suspend fun setNextReviewOnly(
        wordId: Long,
        nextReviewAt: String,
    ) {
        db.useWriterConnection { conn ->
            conn.usePrepared(
                "UPDATE guest_word_progress SET next_review_at = ? WHERE word_id = ?",
            ) { st ->
                st.bindText(1, nextReviewAt)
                st.bindLong(2, wordId)
                // If no progress row exists for wordId, the UPDATE changes nothing and no error is
                // raised.
                st.step()
            }
        }
    }

    /** content_id → number of word sense units. */
    suspend fun senseUnitCounts(): Map<Long, Int> {
        // Words with no `sense:`-prefixed dimension are absent from the map rather than mapped to
        // 0.
        val out = HashMap<Long, Int>()
        db.useReaderConnection { conn ->
            conn.usePrepared(
                "SELECT content_id, COUNT(*) FROM memory_units " +
                    "WHERE content_type = 'word' AND dimension LIKE 'sense:%' GROUP BY content_id",
            ) { st ->
                while (st.step()) out[st.getLong(0)] = st.getLong(1).toInt()
            }
        }
        return out
    }

    /**
     * Shared helpers with no instance state, so tests and other classes can use them without a
     * store.
     */
    companion object {
        /** Vocabulary-recall question types. */
        val VOCABULARY_RECALL_QUESTION_TYPES: List<String> =
            listOf(
                ReviewQuestionType.CLASSIC,
                ReviewQuestionType.SIMPLE,
                ReviewQuestionType.REVIEW,
                ReviewQuestionType.SPELL,
                ReviewQuestionType.DICTATION,
                ReviewQuestionType.FILL_BLANK,
                ReviewQuestionType.LISTEN_QUIZ,
                ReviewQuestionType.SENTENCE,
                ReviewQuestionType.GRIND,
                ReviewQuestionType.WORKOUT,
                ReviewQuestionType.DETAIL,
                ReviewQuestionType.TEST,
                ReviewQuestionType.INTERVENTION,
                ReviewQuestionType.UNKNOWN,
            ).map { it.rawValue }

        /**
         * Text with a trailing offset or `Z` parses directly; text without one fails here and is
         * read as local time instead. Returns null if both fail.
         */
        internal fun parseInstant(text: String): Instant? =
            runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
                ?: parseLocalInstant(text)

        internal fun parseLocalInstant(text: String): Instant? =
            runCatching {
                // The result depends on the device's default time zone, so the same stored text
                // maps to different instants in different zones.
                LocalDateTime.parse(text).atZone(java.time.ZoneId.systemDefault()).toInstant()
            }.getOrNull()
    }
}
