/*
 * Serves word data to callers, mostly by forwarding to WordDao. It also builds one raw SQL query
 * for words that have a tip, and assembles a WordDetail from several DAO lookups. Homophone lookup
 * passes through Homophones, which decides whether the word qualifies, normalizes its kana and
 * ranks the candidates. The DAO is the only state held.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.RawSqlite
import com.pelrefen.japanese.data.db.dao.HomophoneRow
import com.pelrefen.japanese.data.db.dao.WordDao
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.Homophones

class WordRepository(
    private val wordDao: WordDao,
) {
    suspend fun getVerbsByLevel(level: String, limit: Int = 200): List<Word> =
        wordDao.getVerbsByLevel(level, limit)

    /** Words that come with a Chinese-learner tip (chinese_trap), optionally for one level.
     *  `level` null/blank = all levels. Ordered by sort_order. */
    suspend fun getChineseTrapWords(level: String? = null, limit: Int = 200): List<Word> {
        val sql = buildString {
            append("SELECT * FROM words")
            // The TRIM check drops tips made only of spaces. The level placeholder comes before
            // LIMIT, so the argument array must list the level first.
            if (!level.isNullOrBlank()) append(" WHERE jlpt_level = ? AND chinese_trap IS NOT NULL AND TRIM(chinese_trap) != ''")
            else append(" WHERE chinese_trap IS NOT NULL AND TRIM(chinese_trap) != ''")
            append(" ORDER BY sort_order LIMIT ?")
        }
        // The argument order matches the placeholders. For example, level "N3" with limit 200
        // gives [N3, 200], and a null or blank level gives [200].
        val args = if (level.isNullOrBlank()) arrayOf<Any?>(limit) else arrayOf<Any?>(level, limit)
        return wordDao.searchWordsRaw(RawSqlite.rawQuery(sql, args))
    }

    suspend fun getHomophones(kana: String, excludeId: Long): List<Word> =
        if (kana.isBlank()) emptyList() else wordDao.getWordsByKana(kana, excludeId)

    /** 做题「同音词」提示区：返回已排好序的 [HomophoneRow] 列表（可能为空）。
     *  [Homophones.appliesTo] 不成立时返回空；候选按 [Homophones.normalizeKana] 处理后的 kana
     *  查询（排除当前词条 id），排序交给 [Homophones.rank]。 */
    suspend fun homophoneSection(word: Word, targetLevel: String?): List<HomophoneRow> {
        if (!Homophones.appliesTo(word.kanji, word.kana)) return emptyList()
        val sKana = Homophones.normalizeKana(word.kana)
        val candidates = wordDao.homophoneCandidates(sKana, word.id)
        return Homophones.rank(word.kanji, candidates, targetLevel)
    }

    suspend fun getWordDetail(wordId: Long): WordDetail? {
        // An unknown id returns null before any dependent lookup runs.
        val word = wordDao.getWordById(wordId) ?: return null
        val meanings = wordDao.getMeanings(wordId)
        val examples = wordDao.getExamples(wordId)
        val relations = wordDao.getRelations(wordId)
        // With no relations, the batch lookup is skipped. Otherwise each relation's relatedWordId
        // is fetched.
        val relatedWords = if (relations.isEmpty()) emptyList()
            else wordDao.getWordsByIds(relations.map { it.relatedWordId })
        return WordDetail(word, meanings, examples, relations, relatedWords)
    }

}
