/*
 * Wraps the word DAO to serve a study screen: paged word lists, counts, study and adaptive queues,
 * new-word ids and usage examples. Most methods pass straight through to the DAO. getWordsByIds
 * restores the caller's id order. getReadingDistractors builds wrong answers for reading questions
 * from a random pool of same-level words. Scheduling, speed-gate and daily-set settings come in as
 * constructor lambdas, which are read on each call rather than captured once.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordUsageItem
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.domain.model.ReviewVerdict
import java.time.format.DateTimeFormatter
import kotlin.math.abs

class WordRepository(
    private val db: AppDatabase,
    /** Whether the reading speed gate is enabled, and its limit. */
    private val speedGateConfig: () -> Pair<Boolean, Int> = { false to 2000 },
    /** Scheduling algorithm parameters. */
    private val reviewAlgorithm: () -> ReviewAlgorithm =
        { ReviewAlgorithm.DEFAULT },
    /**
     * Yields the persisted daily set word ids for (studyMode, levelKey), in queue order.
     */
    private val dailyWordIds: suspend (String, String) -> List<Long> =
        { mode, key ->
            val app = com.pelrefen.japanese.AppGraph.get()
            if (app.prefsStore.isDailySetEnabled()) {
                // Only when the daily set is enabled; the ids are looked up for the stored
                // daily-set date, so changing that date changes the queue.
                app.dailySetRepository.orderedWordIds(
                    mode, key, app.prefsStore.getDailySetDate(),
                )
            } else {
                emptyList()
            }
        },
) {

    private val wordDao = db.wordDao()
    private val progressDao = db.progressDao()
    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    companion object {
        /**
         * A CORRECT or SYNONYM verdict always counts as correct; any other verdict counts only
         * when quality is 3 or more, so a WRONG verdict with quality 3 still passes.
         */
        fun countsAsCorrect(verdict: ReviewVerdict, quality: Int): Boolean {
            return verdict == ReviewVerdict.CORRECT ||
                verdict == ReviewVerdict.SYNONYM ||
                quality >= 3
        }
    }

    suspend fun getWordsByLevel(level: String, limit: Int = 50, offset: Int = 0): List<Word> {
        return wordDao.getWordsByLevel(level, limit, offset)
    }

    suspend fun getWordById(id: Long): Word? {
        return wordDao.getWordById(id)
    }

    suspend fun getWordsByIds(ids: List<Long>): List<Word> {
        if (ids.isEmpty()) return emptyList()
        // Re-keying by id lets the result follow the order of the input ids. Ids with no row are
        // dropped, and a repeated id yields its word again.
        val words = wordDao.getWordsByIdsSorted(ids).associateBy { it.id }
        return ids.mapNotNull { words[it] }
    }

    suspend fun getWordCountByLevel(level: String): Int {
        return wordDao.getWordCountByLevel(level)
    }

    suspend fun getTotalWordCount(): Int {
        return wordDao.getTotalWordCount()
    }

    suspend fun getStudyWords(level: String, excludeIds: List<Long> = emptyList(), limit: Int = 20): List<Word> {
        return wordDao.getStudyWords(level, excludeIds, limit)
    }

    // ===== 阅读题干扰混淆：同级、共享汉字、避开同读音假名 =====
    suspend fun getReadingDistractors(word: Word, limit: Int = 3): List<Word> {
        val kanji = word.kanji ?: return emptyList()
        // A word whose kanji equals its kana has no separate kanji reading to test.
        if (kanji == word.kana) return emptyList()
        // Only characters in the CJK Unified Ideographs block, U+4E00 to U+9FFF, count as shared
        // kanji.
        val chars = kanji.filter { it.code in 0x4E00..0x9FFF }.toSet()
        val pool = wordDao.getRandomWords(word.jlptLevel, word.id, 200)
            .filter { it.kanji != null && it.kana != word.kana }
        // Words sharing a kanji come first, closest in length first; for 学生, the word 学校 has a
        // length difference of 0.
        val shared = pool.filter { w -> w.kanji!!.any { c -> c in chars } }
            .sortedBy { w -> abs(w.kanji!!.length - word.kanji!!.length) }
        val rest = pool.sortedBy { w -> abs(w.kanji!!.length - word.kanji!!.length) }
        val out = mutableListOf<Word>()
        for (w in shared + rest) {
            // Skipping any kana already chosen keeps every option's reading distinct, and it also
            // stops words that appear in both lists from being added twice.
            if (out.none { it.kana == w.kana }) out += w
            if (out.size >= limit) break
        }
        return out
    }

    /** 该词的用例；查询失败时返回空列表. */
    suspend fun getUsageItems(wordId: Long): List<WordUsageItem> =
        runCatching { wordDao.getUsageItems(wordId) }.getOrDefault(emptyList())

    suspend fun getNewWordIds(level: String, limit: Int = 100): List<Long> {
        return wordDao.getNewWordIds(level, limit)
    }

    suspend fun getAdaptiveStudyQueue(level: String, targetAccuracy: Double = 0.7, limit: Int = 20): List<Word> {
        return wordDao.getAdaptiveStudyQueue(level, targetAccuracy, limit)
    }

}
