/*
 * Builds the ordered list of word ids for one practice session at a level. It takes a capped slice
 * of due reviews first, then unlearned words, then backlog ids when the first two fall short.
 * Database queries gather the candidates, and the pure order function merges them in that order
 * without repeats. wordIds calls dueAndFreshIds and only queries the backlog if the result is
 * short.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.AppDatabase

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object WorkoutQueue {
    private val iso = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /**
     * Gives due reviews 30% of the limit, rounded down, but at least 1. For example, limit 10
     * gives 3, and limit 2 gives 1.
     */
    fun dueCap(limit: Int): Int =
        if (limit <= 0) 0 else maxOf(1, limit * 3 / 10)

    /** Pure ordering: due slice first, then fresh, then backlog, cap at [limit]. */
    fun order(
        due: List<Long>,
        fresh: List<Long>,
        backlog: List<Long> = emptyList(),
        limit: Int
    ): List<Long> {
        if (limit <= 0) return emptyList()
        // The LinkedHashSet keeps first-seen order and drops repeats, so an id in several lists
        // counts once.
        val out = LinkedHashSet<Long>()
        due.distinct().take(dueCap(limit)).forEach { out.add(it) }
        for (id in fresh.asSequence() + backlog.asSequence()) {
            if (out.size >= limit) break
            out.add(id)
        }
        return out.toList()
    }

    /**
     * Due reviews (capped) plus unlearned words. Ids in [exclude] are skipped.
     */
    suspend fun dueAndFreshIds(
        level: String,
        limit: Int,
        db: AppDatabase,
        now: LocalDateTime = LocalDateTime.now(),
        exclude: Set<Long> = emptySet()
    ): List<Long> {
        if (limit <= 0) return emptyList()
        val dueCap = dueCap(limit)
        // Asks for extra rows, one per excluded id, so filtering can still leave dueCap ids.
        val due = db.progressDao()
            .getReviewWordIdsByLevel(now.format(iso), level, dueCap + exclude.size)
            .filter { it !in exclude }
        val fresh = db.wordDao()
            .getUnlearnedWordIds(level, limit + due.size + exclude.size)
            .filter { it !in exclude }
        return order(due, fresh, limit = limit)
    }

    /** Due + fresh, topped up with backlog ids up to [limit]. */
    suspend fun wordIds(level: String, limit: Int, db: AppDatabase, now: LocalDateTime = LocalDateTime.now()): List<Long> {
        if (limit <= 0) return emptyList()
        val dueAndFresh = dueAndFreshIds(level, limit, db, now)
        // A full list returns early and skips the backlog query.
        if (dueAndFresh.size >= limit) return dueAndFresh
        val backlog = PracticeBackfill.backlogIds(level, limit + dueAndFresh.size, db, now)
        // The due-and-fresh ids keep their order, and backlog ids only fill the slots left.
        return order(emptyList(), dueAndFresh, backlog, limit)
    }
}
