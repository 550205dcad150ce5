package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.RawSqlite
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.Word
import java.text.Normalizer
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Builds raw SQL for the DAO's raw-query method, passing every value derived from user input as a
 * bound argument.
 */
class WordRepository(private val wordDao: WordDao) {
    suspend fun searchWords(query: String, limit: Int = 20, offset: Int = 0): List<Word> {
        // A non-positive limit returns empty without querying; a negative offset is later raised
        // to zero.
        if (limit <= 0) return emptyList()

        val normalized = Normalizer.normalize(query, Normalizer.Form.NFKC)
        // Only letters, digits and whitespace are kept, so quotes, asterisks, % and _ never reach
        // the MATCH string or the LIKE patterns.
        val clean = buildString {
            normalized.codePoints().forEach { codePoint ->
                if (Character.isLetterOrDigit(codePoint) || Character.isWhitespace(codePoint)) {
                    appendCodePoint(codePoint)
                }
            }
        }.trim()
        if (clean.isBlank()) return emptyList()

        // Katakana and hiragana blocks lie 0x60 code points apart
        val hiragana = clean.map { if (it in 'ァ'..'ヶ') it - 0x60 else it }.joinToString("")
        val katakana = clean.map { if (it in 'ぁ'..'ゖ') it + 0x60 else it }.joinToString("")
        // For "カナ" this gives ["かな", "カナ"]; sorting fixes the order the placeholders are bound in.
        val forms = listOf(clean, hiragana, katakana).distinct().sorted()
        val exactPlaceholders = forms.joinToString(",") { "?" }
        // Exact matches rank 0, prefix matches 1, the rest 2.
        val rank = "CASE WHEN w.kanji IN ($exactPlaceholders) OR w.kana IN ($exactPlaceholders) THEN 0 WHEN ${forms.joinToString(" OR ") { "w.kanji LIKE ? OR w.kana LIKE ?" }} THEN 1 ELSE 2 END"
        // Bound in the order the placeholders appear in the CASE expression
        val rankArgs = forms + forms + forms.flatMap { term -> listOf("$term%", "$term%") }

        // Each form becomes a quoted prefix term, e.g. "かな"* OR "カナ"*.
        val ftsQuery = forms.joinToString(" OR ") { "\"$it\"*" }
        // Ties are broken by full-text relevance, then by id.
        val ftsSql = "SELECT w.* FROM words w JOIN words_fts fts ON fts.rowid=w.id WHERE words_fts MATCH ? ORDER BY $rank, rank, w.id LIMIT ? OFFSET ?"

        return try {
            wordDao.searchWordsRaw(RawSqlite.rawQuery(
                ftsSql,
                (listOf<Any>(ftsQuery) + rankArgs + listOf(limit, offset.coerceAtLeast(0))).toTypedArray()
            ))
        } catch (throwable: Exception) {
            // Fall back to a plain LIKE scan when the full-text query fails
            currentCoroutineContext().ensureActive()
            // If the coroutine was cancelled, ensureActive rethrows, so cancellation does not fall
            // through to the LIKE scan.
            val where = forms.joinToString(" OR ") { "w.kanji LIKE ? OR w.kana LIKE ? OR w.gloss LIKE ? OR w.furigana LIKE ?" }
            // Four substring patterns per form, one for each LIKE in the WHERE clause.
            val searchPatterns = forms.flatMap { term -> List(4) { "%$term%" } }
            val sql = "SELECT w.* FROM words w WHERE $where ORDER BY $rank, w.id LIMIT ? OFFSET ?"
            wordDao.searchWordsRaw(RawSqlite.rawQuery(sql, (searchPatterns + rankArgs + listOf(limit, offset.coerceAtLeast(0))).toTypedArray()))
        }
    }

    suspend fun findWordWithReading(text: String, reading: String): Word? {
        // Ties go to the lowest sort_order, then id; null is returned when nothing matches.
        val sql = "SELECT * FROM words WHERE (kanji = ? OR kana = ?) AND kana = ? ORDER BY sort_order, id LIMIT 1"
        return wordDao.searchWordsRaw(RawSqlite.rawQuery(sql, arrayOf(text.trim(), text.trim(), reading.trim()))).firstOrNull()
    }

}
