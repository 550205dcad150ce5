/*
 * Serves word lists, packs, progress notes, random picks and search to callers, mostly by passing
 * calls straight to the word DAO. Lists and packs resolve to words in two steps: fetch member ids,
 * then load those words. Rows it creates are stamped with the current time using the injected
 * formatter. Search turns free text into a prefix full-text query plus two %-wrapped patterns. No
 * state is held beyond the three injected collaborators.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.domain.model.ReviewVerdict
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Single access point for word data.
 */
class WordRepository(
    private val wordDao: WordDao,
    private val progressDao: ProgressDao,
    private val dateTimeFormatter: DateTimeFormatter,
) {
    /** All words that have a non-blank progress note, paired with the trimmed note. */
    suspend fun getWordsWithNotes(): List<Pair<Word, String>> {
        val notes = progressDao.getProgressWithNotes()
        // Returning early skips an id lookup with an empty id list.
        if (notes.isEmpty()) return emptyList()
        val wordsById = wordDao.getWordsByIds(notes.map { it.wordId }).associateBy { it.id }
        return notes.mapNotNull { note ->
            val text = note.note?.trim() ?: ""
            // A note is dropped when its trimmed text is blank or its word id is absent from the
            // loaded words.
            wordsById[note.wordId]?.takeIf { text.isNotBlank() }?.let { it to text }
        }
    }

    /** Words reviewed on [date], of any kind. */
    suspend fun getWordsReviewedOnDate(date: LocalDate): List<Word> =
        getWordsOnDate(date, null)

    suspend fun getAllWordLists(): List<WordList> = wordDao.getAllWordLists()
    suspend fun getWordListById(listId: Long): WordList? = wordDao.getWordListById(listId)

    suspend fun createWordList(name: String, icon: String?): Long {
        val now = LocalDateTime.now().format(dateTimeFormatter)
        // The new list goes after the current highest sort order, so a maximum of 4 gives 5.
        val nextOrder = wordDao.getMaxWordListSortOrder() + 1
        return wordDao.insertWordList(
            WordList(name = name, icon = icon, sortOrder = nextOrder, createdAt = now),
        )
    }

    suspend fun deleteWordList(list: WordList) {
        wordDao.deleteWordList(list)
    }

    suspend fun getWordListItemIds(listId: Long): List<Long> = wordDao.getWordListItemIds(listId)
    suspend fun getWordListItemCount(listId: Long): Int = wordDao.getWordListItemCount(listId)

    /**
     * Words come from the list's item ids, so the list's contents follow whatever
     * getWordListItemIds returns.
     */
    suspend fun getWordsForWordList(listId: Long): List<Word> =
        getWordsByIds(getWordListItemIds(listId))

    suspend fun addToWordList(listId: Long, wordId: Long) {
        // One timestamp is shared by the insert and the revive, so both record the same added
        // time.
        val now = LocalDateTime.now().format(dateTimeFormatter)
        wordDao.insertWordListItem(WordListItem(listId = listId, wordId = wordId, addedAt = now))
        // Re-adding a previously removed word revives it.
        wordDao.reviveWordListItem(listId, wordId, now)
    }

    suspend fun removeFromWordList(listId: Long, wordId: Long) {
        wordDao.removeWordListItem(listId, wordId)
    }

    // --- Word packs ---------------------------------------------------------

    suspend fun getAllPacks(): List<WordPack> = wordDao.getAllPacks()
    suspend fun getPackById(packId: Long): WordPack? = wordDao.getPackById(packId)

    suspend fun getPackWordIds(packId: Long): List<Long> = wordDao.getPackWordIds(packId)

    /**
     * Packs resolve to words the same way as lists: ids first, then the words themselves.
     */
    suspend fun getWordsForPack(packId: Long): List<Word> =
        getWordsByIds(getPackWordIds(packId))

    suspend fun searchWords(query: String, resultLimit: Int = 60): List<Word> {
        // A blank query returns nothing and never reaches the DAO.
        if (query.isBlank()) return emptyList()

        // Split on whitespace and turn each Japanese token into its own
        // quoted prefix term.
        val ftsQuery = query.split(Regex("\\s+"))
            .mapNotNull { token ->
                val kana = token.hiraganaKey()
                // A token is treated as Japanese if it, or its hiraganaKey form, has any character
                // above code 127. For example, "猫" becomes "\"猫\"*", while "ab-c" is stripped to
                // "abc*". A token like "---" strips to blank and is dropped.
                val containsJapanese = token.any { it.code > 127 } || kana.any { it.code > 127 }
                // ASCII tokens keep prefix-character safety for Latin text.
                if (containsJapanese) "\"$token\"*"
                else token.replace(Regex("[^\\p{L}\\p{N}]"), "").takeIf { it.isNotBlank() }?.let { "$it*" }
            }
            .joinToString(" ")
        val kanaPattern = "%${query.hiraganaKey()}%"
        val wildcardPattern = "%${query.katakanaToHiragana()}%"

        return wordDao.searchWords(ftsQuery, wildcardPattern, kanaPattern, resultLimit)
    }

    suspend fun getRandomWords(level: String, excludeId: Long, limit: Int = 3): List<Word> {
        return wordDao.getRandomWords(level, excludeId, limit)
    }

    /**
     * Quality alone can decide the result: a wrong verdict with quality 3 still counts as correct.
     */
    companion object {
        /** A correct or synonym verdict, or a quality of at least 3, counts as correct. */
        fun countsAsCorrect(verdict: ReviewVerdict, quality: Int): Boolean =
            verdict == ReviewVerdict.CORRECT || verdict == ReviewVerdict.SYNONYM || quality >= 3
    }
}
