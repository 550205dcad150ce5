/*
 * Tops up a practice list to its target size using words from the current level that have not been
 * practised since midnight today. `fill` fetches those backlog ids through `backlogIds` and the
 * progress DAO, then has `WorkoutQueue.order` merge them after the existing ids and cut the result
 * to the limit. `shortageHint` compares the counts before and after filling to choose a message
 * when the list still falls short.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.AppDatabase
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 练习量保底：当已选的词不足 limit 时，
 * 从 **backlog**（本等级里今天还没练过的词）补齐。
 */
object PracticeBackfill {

    private val iso = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /**
     * backlog 补位词表：本等级中自今日零点起还没练过的词 id，最多 [limit] 个。
     */
    suspend fun backlogIds(
        level: String,
        limit: Int,
        db: AppDatabase,
        now: LocalDateTime = LocalDateTime.now(),
    ): List<Long> {
        // A limit of zero or less returns an empty list without a database query.
        if (limit <= 0) return emptyList()
        // Any time on the current day becomes that day's midnight, formatted as ISO local
        // date-time text for the DAO query.
        val todayStart = now.toLocalDate().atStartOfDay().format(iso)
        return db.progressDao().getWorkoutBacklogIds(level, todayStart, limit)
    }

    /**
     * 在已有 [ids] 不足 [limit] 时用 backlog 补到 [limit]；已足则原样返回。
     */
    suspend fun fill(
        ids: List<Long>,
        level: String,
        limit: Int,
        db: AppDatabase,
        now: LocalDateTime = LocalDateTime.now(),
    ): List<Long> {
        // A list at or above the limit is returned unchanged, even when it is longer than the
        // limit.
        if (ids.size >= limit) return ids
        val extra = limit + ids.size  // 多拉一点再交给 WorkoutQueue.order 截到 limit
        val backlog = backlogIds(level, extra, db, now)
        // The already selected ids are placed ahead of the backlog ids, and the first argument is
        // left empty.
        return WorkoutQueue.order(emptyList(), ids, backlog, limit)
    }

    /** 题量短缺提示：补足后仍不足 limit 时说明不足原因，否则返回 null。 */
    fun shortageHint(before: Int, after: Int, limit: Int): String? {
        // No hint is given when nothing is left or the limit was reached.
        if (after <= 0 || after >= limit) return null
        // For example, with a limit of 10, a before count of 3 and an after count of 7, the
        // backlog added words and the first message is chosen. With counts of 7 and 7, the second
        // message is chosen.
        return if (after > before) {
            "今天还没练过的词只剩 $after 个"
        } else {
            "当前来源仅剩 $after 个未学词汇"
        }
    }

    /** 无词可练时的空态文案。 */
    const val EMPTY_SUBTITLE = "这一级没有新词了，学过的今天也都练过了。明天再来，或者换个等级"
}
