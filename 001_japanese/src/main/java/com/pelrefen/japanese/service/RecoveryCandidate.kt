/*
 * Holds one word's review progress for recovery planning, with stored date strings turned into
 * LocalDate values. The companion's from builds it from a GuestWordProgress row plus a level and
 * surface length supplied by the caller.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import java.time.LocalDate
import java.time.LocalDateTime

data class RecoveryCandidate(
    val wordId: Long,
    val level: String?,
    val stability: Double?,
    val difficulty: Double?,
    val easeFactor: Double,
    val intervalDays: Int,
    val repetitions: Int,
    val nextReviewAt: LocalDate?,
    val lastReviewedAt: LocalDate?,
    val surfaceLength: Int = 2
) {
    companion object {
        fun from(p: GuestWordProgress, level: String?, surfaceLength: Int): RecoveryCandidate {
            val due = p.nextReviewAt?.let(::parseDate)
            val last = p.lastReviewedAt?.let(::parseDate)
            return RecoveryCandidate(
                wordId = p.wordId,
                level = level,
                stability = p.stability,
                difficulty = p.difficulty,
                easeFactor = p.easeFactor,
                intervalDays = p.intervalDays,
                repetitions = p.repetitions,
                nextReviewAt = due,
                lastReviewedAt = last,
                surfaceLength = surfaceLength
            )
        }

        /**
         * Tries a full ISO date-time first and keeps only its date part; failing that, parses the
         * first ten characters as a date. Text that fits neither gives null rather than throwing.
         */
        private fun parseDate(raw: String): LocalDate? =
            runCatching { LocalDateTime.parse(raw).toLocalDate() }.getOrNull()
                ?: runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()
    }
}
