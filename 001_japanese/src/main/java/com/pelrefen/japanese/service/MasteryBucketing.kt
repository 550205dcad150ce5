/*
 * Sorts a level's words into mastery filters and decides their study order from guest progress
 * rows. bucket maps one word to a filter, and group applies it across a word list and adds ALL.
 * studyOrder ranks words by the retrievability that RetentionMetrics computes.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import java.time.LocalDate

/**
 * 把词表按掌握评级分桶。纯函数。
 */
object MasteryBucketing {

    fun bucket(
        progress: GuestWordProgress?,
        lastWrongIds: Set<Long>,
        today: LocalDate = LocalDate.now()
    ): MasteryFilter = when {
        progress == null -> MasteryFilter.NOT_LEARNED
        // The stored status is checked before any tier is computed, so a suspected-known word
        // never lands in a tier bucket.
        progress.status == "suspected_known" -> MasteryFilter.SUSPECTED_KNOWN
        else -> when (RetentionMetrics.mastery(progress, lastWrongIds, today)) {
            MasteryTier.NOT_LEARNED -> MasteryFilter.NOT_LEARNED
            MasteryTier.LEARNING -> MasteryFilter.LEARNING
            MasteryTier.NEWLY_LEARNED -> MasteryFilter.NEWLY_LEARNED
            MasteryTier.SELF_ASSESSED -> MasteryFilter.SELF_ASSESSED
            MasteryTier.FADING -> MasteryFilter.FADING
            MasteryTier.SOLID -> MasteryFilter.SOLID
        }
    }

    /** 词表各桶 + ALL。没有词的桶不出现在结果里。 */
    fun group(
        levelWordIds: List<Long>,
        progress: List<GuestWordProgress>,
        lastWrongIds: Set<Long>,
        today: LocalDate = LocalDate.now()
    ): Map<MasteryFilter, List<Long>> {
        val byId = progress.associateBy { it.wordId }
        val grouped = levelWordIds.groupBy { bucket(byId[it], lastWrongIds, today) }
        // ALL is added after grouping and always holds the full input list in its original order.
        return grouped + (MasteryFilter.ALL to levelWordIds)
    }

    /**
     * 学习顺序：有提取概率 R 的按 R 升序（最可能忘的优先）；
     * 没有 R 的保持原顺序垫后。R 见 RetentionMetrics。
     */
    fun studyOrder(
        ids: List<Long>,
        progress: List<GuestWordProgress>,
        today: LocalDate = LocalDate.now()
    ): List<Long> {
        val rById = progress.mapNotNull { p ->
            RetentionMetrics.retrievability(p, today)?.let { p.wordId to it }
        }.toMap()
        // sortedBy is stable, so words with equal R keep their input order; the 1.0 default is not
        // reached because the filter keeps only ids present in the map.
        val withR = ids.filter { it in rById }.sortedBy { rById[it] ?: 1.0 }
        // Words with no progress row, or with a null R, keep their original order and come after
        // all the ranked words.
        val withoutR = ids.filterNot { it in rById }
        return withR + withoutR
    }

    /** 单批学习词数上限。 */
    const val STUDY_BATCH_LIMIT = 50
}
