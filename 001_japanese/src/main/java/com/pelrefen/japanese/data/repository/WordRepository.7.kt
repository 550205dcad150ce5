package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.RawSqlite
import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.Word

/**
 * Looks up words through WordDao for exact and longest-substring matches, and passes progress
 * lookups through to ProgressDao.
 */
class WordRepository(
    private val wordDao: WordDao,
    private val progressDao: ProgressDao,
) {
    suspend fun findWordExact(text: String, posFilter: String? = null): Word? {
        val q = text.trim()
        // Blank input returns null without querying.
        if (q.isBlank()) return null
        val sql = buildString {
            append("SELECT * FROM words\n")
            append("WHERE (kanji = ? OR kana = ?)")
            // This placeholder and the third bound argument below hang on the same blank check, so
            // they stay in step.
            if (!posFilter.isNullOrBlank()) append(" AND part_of_speech LIKE ?")
            append(" ORDER BY sort_order LIMIT 1")
        }
        val args = if (!posFilter.isNullOrBlank()) {
            // The trimmed text fills both kanji and kana placeholders; posFilter "noun" binds as
            // "%noun%".
            arrayOf<Any>(q, q, "%$posFilter%")
        } else {
            arrayOf<Any>(q, q)
        }
        val query = RawSqlite.rawQuery(sql, args)
        return wordDao.searchWordsRaw(query).firstOrNull()
    }

    /**
     * 从指定位置开始，尝试最长子串查词（简化版 longest-match）。
     */
    suspend fun longestMatchFrom(
        text: String,
        start: Int,
        maxLen: Int = 8,
    ): Word? {
        if (start !in text.indices) return null
        // For text length 5, start 2, maxLen 8, lengths run from 3 down to 1.
        val end = minOf(maxLen, text.length - start)
        // Longer candidates are tried first, so the longest match wins.
        for (len in end downTo 1) {
            val cand = trimPunctuation(text.substring(start, start + len))
            if (cand.isBlank()) continue
            val word = findWordExact(cand)
            if (word != null) return word
        }
        return null
    }

    suspend fun getProgress(wordId: Long): GuestWordProgress? = progressDao.getProgress(wordId)
}
