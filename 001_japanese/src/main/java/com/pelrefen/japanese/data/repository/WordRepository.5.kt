/*
 * Loads the words scheduled for a date, taking their ids from the injected lookup and ordering
 * them by per-word progress read from ProgressDao.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.entity.Word
import java.time.LocalDate

class WordRepository(
    private val dailyWordIds: suspend (date: String, kind: String?) -> List<Long>,
    private val progressDao: ProgressDao,
) {
    // Words from the daily schedule, ordered by their stored progress
    suspend fun getWordsOnDate(date: LocalDate, kind: String?): List<Word> {
        val ids = dailyWordIds(date.toString(), kind)
        // An empty schedule returns early, before any progress queries.
        if (ids.isEmpty()) return emptyList()
        // One progress query per id; words with null progress sort last, and ties go to the
        // earlier next review date.
        val progressMap = ids.associateWith { progressDao.getProgress(it) }
        return getWordsByIds(ids).sortedWith(
            compareByDescending<Word> { progressMap[it.id]?.progress }
                .thenBy { progressMap[it.id]?.nextReviewDate }
        )
    }

}
