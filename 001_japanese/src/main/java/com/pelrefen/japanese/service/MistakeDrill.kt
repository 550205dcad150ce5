/*
 * Picks which missed words make up a mistake-drill session and reports session size and today's
 * practice count. A size of 0 or less means the whole set. normalizeSize maps a stored preference
 * back to an allowed size.
 */
package com.pelrefen.japanese.service

import java.time.ZoneId
import kotlin.random.Random

object MistakeDrill {

    data class Candidate(
        val wordId: Long,
        val incorrectCount: Int,
        val lastReviewedAt: Long?
    )

    /** Valid pick-sizes.  0 = the whole wrong set. */
    val SIZE_OPTIONS: List<Int> = listOf(10, 20, 30, 0)
    const val DEFAULT_SIZE = 20
    const val PREFS_KEY = "mistake_drill_size"

    /**
     * Any stored value not in SIZE_OPTIONS, such as 15, falls back to DEFAULT_SIZE, which is 20.
     */
    fun normalizeSize(stored: Int): Int = if (stored in SIZE_OPTIONS) stored else DEFAULT_SIZE

    fun sizeLabel(size: Int): String = if (size <= 0) "全部" else size.toString()

    /**
     * Which wrong-set words go into this session's pool.
     *
     * Longest-uncalled-on first (null lastReviewedAt sorts as oldest), then
     * most mistakes, then word id.  The session is then shuffled.
     */
    fun select(candidates: List<Candidate>, size: Int, random: Random = Random.Default): List<Long> {
        // false sorts before true, so words never reviewed come first, and reviewed words follow
        // oldest first. Ties go to more mistakes, then to the lower id.
        val pool = candidates.sortedWith(
            compareBy<Candidate> { it.lastReviewedAt != null }
                .thenBy { it.lastReviewedAt ?: 0L }
                .thenByDescending { it.incorrectCount }
                .thenBy { it.wordId }
        )
        // The cut happens before shuffling, so priority decides which words are chosen and random
        // only decides their order.
        val take = if (size <= 0) pool else pool.take(size)
        return take.map { it.wordId }.shuffled(random)
    }

    /**
     * Words actually in a session of [size] when [activeCount] are in the
     * set.
     */
    fun sessionCount(activeCount: Int, size: Int): Int =
        if (size <= 0) activeCount else size.coerceAtMost(activeCount)

    /**
     * How many wrong-set words were reviewed today, derived from
     * lastReviewedAt.
     */
    fun practicedToday(
        candidates: List<Candidate>,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Int {
        val today = java.time.Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // A word counts only if its lastReviewedAt falls on the same local date as nowMillis in
        // zone. A null timestamp never counts.
        return candidates.count { candidate ->
            candidate.lastReviewedAt?.let {
                java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate() == today
            } == true
        }
    }
}
