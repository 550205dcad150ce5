/*
 * Builds the ordered word-id queue for listening practice: wordIds reads due reviews, fading ids,
 * recently learned and unlearned words for a level, then order merges them by priority and caps
 * the result at limit.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.MetricsStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** 听力出题词条顺序：容量=limit，日级复习优先，其次 fading、recent，首见填满该量。此处只给词 id。 */
object ListenQueue {
    private val iso: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /** 纯函数：按 due>fading>recent>fresh 去重合并，最多取 limit 个。 */
    fun order(due: List<Long>, fading: List<Long>, recent: List<Long>, fresh: List<Long>, limit: Int): List<Long> {
        if (limit <= 0) return emptyList()
        // LinkedHashSet keeps first-seen order, so an id in both due and recent keeps its due
        // position; due [3], recent [3,5], limit 2 gives [3,5].
        val seen = LinkedHashSet<Long>()
        for (id in due + fading + recent + fresh) {
            // The break stops the merge once limit distinct ids are kept.
            seen.add(id); if (seen.size == limit) break
        }
        return seen.toList()
    }

    /** DB 入口：排序 due>fading>recent；兜底首见。fading 计算失败时按空列表处理。 */
    suspend fun wordIds(level: String, limit: Int, db: AppDatabase,
                        now: LocalDateTime = LocalDateTime.now()): List<Long> {
        if (limit <= 0) return emptyList()
        val p = db.progressDao()
        val nowIso = now.format(iso)
        val due = p.getReviewWordIdsByLevel(nowIso, level, limit)
        // Any exception while computing fading yields an empty list, so the queue still fills from
        // due, recent and fresh.
        val fading = runCatching {
            val progress = p.getProgressByLevel(level)
            val wrongToday = MetricsStore(db).lastVerdictWrongContentIds()
            RetentionMetrics.compute(progress, 0, wrongToday, now.toLocalDate()).fadingIds
        }.getOrDefault(emptyList())
        val recent = p.getRecentlyLearnedIdsByLevel(level, limit)
        val fresh = db.wordDao().getUnlearnedWordIds(level, limit)
        return order(due, fading, recent, fresh, limit)
    }
}
