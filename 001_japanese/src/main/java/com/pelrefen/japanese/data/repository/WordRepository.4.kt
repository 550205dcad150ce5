/*
 * Builds WordDetail views for words by batch-loading their meanings, examples and relations
 * through WordDao, then grouping the rows per word in memory. The today methods choose the words
 * by the current local date and hand them to the detail lookup.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.WordDetail
import java.time.LocalDate

class WordRepository(
    private val wordDao: WordDao
) {

    suspend fun getWordDetails(wordIds: List<Long>): List<WordDetail> {
        // An empty id list returns at once without touching the DAO; otherwise the method makes at
        // most five DAO calls whatever the list size.
        if (wordIds.isEmpty()) return emptyList()

        // Batch fetch all related data
        val words = wordDao.getWordsByIds(wordIds)
        val allMeanings = wordDao.getMeaningsBatch(wordIds)
        val allExamples = wordDao.getExamplesBatch(wordIds)
        val allRelations = wordDao.getRelationsBatch(wordIds)

        // Group by word ID
        val meaningsByWord = allMeanings.groupBy { it.wordId }
        val examplesByWord = allExamples.groupBy { it.wordId }
        val relationsByWord = allRelations.groupBy { it.wordId }

        // Batch fetch all related words (for relations)
        val allRelatedWordIds = allRelations.map { it.relatedWordId }.distinct()
        val allRelatedWords = if (allRelatedWordIds.isNotEmpty()) {
            wordDao.getWordsByIds(allRelatedWordIds)
        } else {
            emptyList()
        }
        val relatedWordsMap = allRelatedWords.associateBy { it.id }

        // Build WordDetail for each word
        return words.map { word ->
            val relations = relationsByWord[word.id] ?: emptyList()
            WordDetail(
                word = word,
                meanings = meaningsByWord[word.id] ?: emptyList(),
                examples = examplesByWord[word.id] ?: emptyList(),
                relations = relations,
                relatedWords = relations.mapNotNull { relatedWordsMap[it.relatedWordId] }
            )
        }
    }

    suspend fun getTodayFocusWordDetail(): WordDetail? {
        val today = getTodayStudiedWords()
        // 取今日第一个词的详情
        return today.firstOrNull()?.let { getWordDetail(it.id) }
    }

    suspend fun getTodayStudiedWords(): List<Word> {
        // 最多取 60 个重点词
        return getWordsOnDate(LocalDate.now(), kind = null).take(60)
    }

    /**
     * Unlike getTodayStudiedWords, this passes kind "learned" and applies no 60-word cap.
     */
    suspend fun getTodayLearnedWordsForTest(): List<Word> = getWordsOnDate(LocalDate.now(), kind = "learned")

}
