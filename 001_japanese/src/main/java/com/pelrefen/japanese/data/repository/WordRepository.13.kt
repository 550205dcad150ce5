/*
 * Reads and updates the guest learner's per-word progress records, joining them with word records
 * where needed. The mistake ranking filters, sorts and caps the progress rows, then loads the
 * matching words in one batch. Favorite and note edits first make sure a progress row exists, then
 * update it with the current timestamp.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import java.time.OffsetDateTime
import javax.inject.Inject

class WordRepository @Inject constructor(
    private val wordDao: WordDao,
    private val progressDao: ProgressDao,
) {

    // ---------- 错词本 ----------

    /** 有错误的词，按错误次数降序 */
    suspend fun getMistakeWordsRanked(limit: Int = 100): List<MistakeEntry> {
        // Ties on incorrect count are broken by ascending wordId, so the order is stable. The
        // limit is applied after sorting, so it keeps only the most-missed words.
        val progressList = progressDao.getAllProgress()
            .filter { it.incorrectCount > 0 }
            .sortedWith(compareByDescending<GuestWordProgress> { it.incorrectCount }
                .thenBy { it.wordId })
            .take(limit)
        // When no word has an error, the word lookup is skipped.
        if (progressList.isEmpty()) return emptyList()

        val wordMap = wordDao.getWordsByIds(progressList.map { it.wordId }).associateBy { it.id }
        return progressList.mapNotNull { p ->
            val word = wordMap[p.wordId] ?: return@mapNotNull null
            MistakeEntry(
                word = word,
                mistakeCount = p.incorrectCount,
                recovered = p.correctCount >= 3 && p.status in RECOVERED_STATUSES,
                lastReviewedAtMillis = parseReviewedAtMillis(p.lastReviewedAt),
            )
        }
    }

    /** 每个词的错误次数映射 */
    suspend fun getMistakeCountMap(): Map<Long, Int> =
        progressDao.getAllProgress()
            .filter { it.incorrectCount > 0 }
            .associate { it.wordId to it.incorrectCount }

    // ---------- 收藏 / 标记 ----------

    suspend fun toggleFavorite(wordId: Long) {
        // The row must exist before the toggle, which acts on an existing row.
        progressDao.insertProgressIfAbsent(GuestWordProgress(wordId = wordId))
        progressDao.toggleFavoriteVersioned(wordId, OffsetDateTime.now().toString())
    }

    suspend fun updateNote(wordId: Long, note: String) {
        progressDao.insertProgressIfAbsent(GuestWordProgress(wordId = wordId))
        // An empty note is stored as null.
        progressDao.setNote(wordId, note.ifEmpty { null }, OffsetDateTime.now().toString())
    }

}
