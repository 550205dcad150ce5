/*
 * Room data-access interface for a Japanese vocabulary database. It reads words by JLPT level, id
 * or kana, loads each word's detail rows (meanings, examples, usage items, relations) one word at
 * a time or in batches, and returns small projection rows such as RelationPairRow and
 * HomophoneRow. Study queues LEFT JOIN guest_word_progress, so a word with no progress row counts
 * as unstudied. Word-list items are soft-deleted through deleted_at, and every read of list items
 * filters those rows out. An insert that hits a conflict is skipped, so re-adding a soft-deleted
 * word needs reviveWordListItem as well.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordListItem
import com.pelrefen.japanese.data.db.entity.WordMeaning
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.data.db.entity.WordRelation
import com.pelrefen.japanese.data.db.entity.WordUsageItem

@Dao
interface WordDao {

    // 按 JLPT 等级分页查词（默认每页 50 词）
    @Query("SELECT * FROM words WHERE jlpt_level = :level ORDER BY sort_order LIMIT :limit OFFSET :offset")
    suspend fun getWordsByLevel(level: String, limit: Int = 50, offset: Int = 0): List<Word>

    /**
     * Returns null when no word has this id.
     */
    @Query("SELECT * FROM words WHERE id = :id")
    suspend fun getWordById(id: Long): Word?

    @Query("SELECT * FROM words WHERE id IN (:ids)")
    suspend fun getWordsByIds(ids: List<Long>): List<Word>

    /**
     * Ids with no matching row are dropped silently. Results follow sort_order, not the order of
     * ids: ids [5, 2] come back as word 2 first if word 2 has the lower sort_order.
     */
    @Query("SELECT * FROM words WHERE id IN (:ids) ORDER BY sort_order")
    suspend fun getWordsByIdsSorted(ids: List<Long>): List<Word>

    // 学习优先队列：未掌握、未被主动跳过、最高频的前 N 个
    @Query("""
        SELECT w.* FROM words w
        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        WHERE w.jlpt_level = :level
        AND (p.status IS NULL OR p.status NOT IN ('mastered', 'expert'))
        AND w.id NOT IN (:excludeIds)
        ORDER BY COALESCE(w.frequency, 999999) ASC, w.sort_order ASC
        LIMIT :limit
    """)
    /**
     * COALESCE sends words with a null frequency to the end, behind every real frequency below
     * 999999, and sort_order breaks ties. A word with no progress row has p.status NULL, so it is
     * kept; only 'mastered' and 'expert' words are dropped.
     */
    suspend fun getStudyWords(
        level: String,
        excludeIds: List<Long> = emptyList(),
        limit: Int = 20
    ): List<Word>

    // 无进度记录或状态为 'new' 的词
    @Query("""
        SELECT w.id FROM words w
        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        WHERE w.jlpt_level = :level
        AND (p.word_id IS NULL OR p.status = 'new')
        ORDER BY COALESCE(w.frequency, 999999) ASC, w.sort_order ASC
        LIMIT :limit
    """)
    /**
     * p.word_id IS NULL picks words that have no progress row at all. The result is ids only, in
     * the same frequency-then-sort_order order as getStudyWords.
     */
    suspend fun getNewWordIds(level: String, limit: Int): List<Long>

    // 无进度记录或状态为 'new' / 'suspected_known' 的词
    @Query("""
        SELECT w.id FROM words w
        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        WHERE w.jlpt_level = :level
        AND (p.word_id IS NULL OR p.status IN ('new', 'suspected_known'))
        ORDER BY COALESCE(w.frequency, 999999) ASC, w.sort_order ASC
        LIMIT :limit
    """)
    /**
     * Returns a superset of getNewWordIds, because words marked 'suspected_known' also count as
     * unlearned here.
     */
    suspend fun getUnlearnedWordIds(level: String, limit: Int): List<Long>

    /**
     * Orders by how far difficulty_score is from targetAccuracy, and a missing score counts as
     * 0.5. With the default 0.7, an unstudied word is 0.2 away, a word scored 0.65 is 0.05 away
     * and comes first, and one scored 0.95 is 0.25 away and comes after all unstudied words. No
     * second ordering key is given.
     */
    @Query("""
        SELECT w.* FROM words w
        LEFT JOIN guest_word_progress p ON p.word_id = w.id
        WHERE w.jlpt_level = :level
        AND (p.status IS NULL OR p.status NOT IN ('mastered', 'expert'))
        ORDER BY ABS(COALESCE(p.difficulty_score, 0.5) - :targetAccuracy)
        LIMIT :limit
    """)
    suspend fun getAdaptiveStudyQueue(
        level: String,
        targetAccuracy: Double = 0.7,
        limit: Int = 20
    ): List<Word>

    // 搜索（raw query 入口，由调用方构造查询）
    @RawQuery
    suspend fun searchWordsRaw(query: RoomRawQuery): List<Word>

    /**
     * getMeaningsBatch below orders by sort_order alone, so meanings of different words come back
     * interleaved, not grouped by word_id.
     */
    @Query("SELECT * FROM word_meanings WHERE word_id = :wordId ORDER BY sort_order")
    suspend fun getMeanings(wordId: Long): List<WordMeaning>

    @Query("SELECT * FROM word_meanings WHERE word_id IN (:wordIds) ORDER BY sort_order")
    suspend fun getMeaningsBatch(wordIds: List<Long>): List<WordMeaning>

    @Query("SELECT * FROM word_examples WHERE word_id = :wordId ORDER BY sort_order")
    suspend fun getExamples(wordId: Long): List<WordExample>

    @Query("SELECT * FROM word_examples WHERE word_id IN (:wordIds) ORDER BY sort_order")
    suspend fun getExamplesBatch(wordIds: List<Long>): List<WordExample>

    @Query("SELECT * FROM word_usage_items WHERE word_id = :wordId ORDER BY sort_order")
    suspend fun getUsageItems(wordId: Long): List<WordUsageItem>

    /**
     * Matches on word_id only, so it returns relations stored in the direction from this word, of
     * every relation_type.
     */
    @Query("SELECT * FROM word_relations WHERE word_id = :wordId ORDER BY sort_order")
    suspend fun getRelations(wordId: Long): List<WordRelation>

    @Query("SELECT * FROM word_relations WHERE word_id IN (:wordIds) ORDER BY sort_order")
    suspend fun getRelationsBatch(wordIds: List<Long>): List<WordRelation>

    // Only pulls unique-pair rows (pair / antonym / synonym) with both words joined in SQL
    @Query("""
    SELECT r.relation_type AS relation_type,
           a.id AS a_id, a.kanji AS a_kanji, a.kana AS a_kana, a.jlpt_level AS a_level,
           a.primary_meaning AS a_meaning, a.part_of_speech AS a_pos, a.frequency AS a_freq,
           b.id AS b_id, b.kanji AS b_kanji, b.kana AS b_kana, b.jlpt_level AS b_level,
           b.primary_meaning AS b_meaning, b.part_of_speech AS b_pos, b.frequency AS b_freq
    FROM word_relations r
    JOIN words a ON a.id = r.word_id
    JOIN words b ON b.id = r.related_word_id
    WHERE r.word_id < r.related_word_id
      AND r.relation_type IN ('pair', 'antonym', 'synonym')
""")
    /**
     * The word_id < related_word_id filter keeps one row for a pair stored in both directions:
     * rows (3, 8) and (8, 3) yield only (3, 8). The inner JOINs drop any relation whose word is
     * missing from words, and the column aliases are the names Room maps onto RelationPairRow.
     */
    suspend fun relationPairs(): List<RelationPairRow>

    @Query("SELECT * FROM word_packs ORDER BY id")
    suspend fun getAllPacks(): List<WordPack>

    @Query("SELECT * FROM word_packs WHERE id = :packId")
    suspend fun getPackById(packId: Long): WordPack?

    @Query("SELECT word_id FROM word_pack_items WHERE pack_id = :packId")
    suspend fun getPackWordIds(packId: Long): List<Long>

    /**
     * Lists that share a sort_order are ordered by created_at descending.
     */
    @Query("SELECT * FROM word_lists ORDER BY sort_order ASC, created_at DESC")
    suspend fun getAllWordLists(): List<WordList>

    @Query("SELECT * FROM word_lists WHERE id = :listId")
    suspend fun getWordListById(listId: Long): WordList?

    @Query("SELECT COALESCE(MAX(sort_order), 0) FROM word_lists")
    suspend fun getMaxWordListSortOrder(): Int

    /**
     * REPLACE deletes an existing row with the same key and inserts the new one in its place. The
     * returned Long is the new row's rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWordList(list: WordList): Long

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    suspend fun deleteWordList(list: WordList)

    @Query("SELECT word_id FROM word_list_items WHERE list_id = :listId AND deleted_at IS NULL")
    suspend fun getWordListItemIds(listId: Long): List<Long>

    /**
     * When the insert conflicts with an existing row, IGNORE skips it without an error. A
     * soft-deleted row then stays hidden until reviveWordListItem clears its deleted_at.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertWordListItem(item: WordListItem)

    // Revives a previously soft-deleted item, so a re-added word becomes visible again.
    @Query("UPDATE word_list_items SET deleted_at = NULL, added_at = :now, updated_at = :now WHERE list_id = :listId AND word_id = :wordId AND deleted_at IS NOT NULL")
    suspend fun reviveWordListItem(listId: Long, wordId: Long, now: String)

    /**
     * Removes the row outright, soft-deleted or not, so a later revive has nothing to update.
     */
    @Query("DELETE FROM word_list_items WHERE list_id = :listId AND word_id = :wordId")
    suspend fun removeWordListItem(listId: Long, wordId: Long)

    // 词表条目数（不含软删条目）
    @Query("SELECT COUNT(*) FROM word_list_items WHERE list_id = :listId AND deleted_at IS NULL")
    suspend fun getWordListItemCount(listId: Long): Int

    /**
     * Needs an exact kana match and leaves out the word itself. Returns at most 10 words, in
     * sort_order.
     */
    @Query("SELECT * FROM words WHERE kana = :kana AND id != :excludeId ORDER BY sort_order LIMIT 10")
    suspend fun getWordsByKana(kana: String, excludeId: Long): List<Word>

    // Homophone candidates: words whose kana (ignoring 〜/～) matches, with a
    // non-empty kanji that differs from the kana. Returns only the HomophoneRow columns.
    @Query("""
        SELECT id, kanji, kana, jlpt_level, primary_meaning, frequency
        FROM words
        WHERE REPLACE(REPLACE(kana, '〜', ''), '～', '') = :kana
          AND id != :excludeId
          AND kanji IS NOT NULL
          AND TRIM(kanji) != ''
          AND kanji != kana
    """)
    /**
     * Only the stored kana has 〜 and ～ stripped before the comparison. The argument is compared as
     * given, so the stored "〜かた" matches only when :kana is "かた". There is no ORDER BY or LIMIT.
     */
    suspend fun homophoneCandidates(kana: String, excludeId: Long): List<HomophoneRow>

    // 最薄弱词：已学但未掌握、至少作答过一次，按难度降序
    @Query("""
        SELECT w.* FROM words w
        JOIN guest_word_progress p ON p.word_id = w.id
        WHERE w.jlpt_level = :level
          AND p.status NOT IN ('new', 'suspected_known', 'mastered', 'expert')
          AND (p.correct_count + p.incorrect_count) >= 1
        ORDER BY p.difficulty_score DESC, p.ease_factor ASC
        LIMIT :limit
    """)
    /**
     * The inner JOIN limits this to words that have a progress row. Among words with equal
     * difficulty, the lower ease_factor comes first.
     */
    suspend fun getWeakestWords(level: String, limit: Int): List<Word>

    // 当前等级下已学过的词，随机取
    @Query("""
        SELECT w.* FROM words w
        JOIN guest_word_progress p ON p.word_id = w.id
        WHERE w.jlpt_level = :level AND p.status NOT IN ('new', 'suspected_known')
        ORDER BY RANDOM() LIMIT :limit
    """)
    /**
     * RANDOM() gives a new order on every call, so repeated calls can return different words.
     * Words with no progress row are never included.
     */
    suspend fun getStudiedWordsRandom(level: String, limit: Int): List<Word>

    // 随机取词，排除已选词
    @Query("SELECT * FROM words WHERE jlpt_level = :level AND id NOT IN (:excludeIds) ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomWordsExcluding(level: String, excludeIds: List<Long>, limit: Int): List<Word>

    /**
     * Leaves out the single excludeId. It returns fewer than limit words when the level has too
     * few.
     */
    @Query("SELECT * FROM words WHERE jlpt_level = :level AND id != :excludeId ORDER BY RANDOM() LIMIT :limit")
    suspend fun getRandomWords(level: String, excludeId: Long, limit: Int = 3): List<Word>

    @Query("SELECT COUNT(*) FROM words WHERE jlpt_level = :level")
    suspend fun getWordCountByLevel(level: String): Int

    /**
     * Counts every level together, and returns 0 on an empty table.
     */
    @Query("SELECT COUNT(*) FROM words")
    suspend fun getTotalWordCount(): Int

    // 动词列表（不含形容动词）
    @Query("""
        SELECT * FROM words
        WHERE jlpt_level = :level
        AND (part_of_speech LIKE '%動1%' OR part_of_speech LIKE '%動2%' OR part_of_speech LIKE '%動3%')
        AND part_of_speech NOT LIKE '%形動%'
        ORDER BY sort_order
        LIMIT :limit
    """)
    /**
     * The LIKE patterns match substrings. Any part_of_speech containing 形動 is dropped, even when
     * it also contains 動2.
     */
    suspend fun getVerbsByLevel(level: String, limit: Int = 200): List<Word>

    // 每个汉字对应的最大 jlpt_level（按 kanji 分组）
    @Query("SELECT kanji, MAX(jlpt_level) AS level FROM words WHERE kanji IN (:kanji) GROUP BY kanji")
    suspend fun easiestLevels(kanji: List<String>): List<KanjiLevel>

    // 所有带汉字的词的 (kanji, kana) 对
    @Query("SELECT kanji, kana FROM words WHERE kanji IS NOT NULL AND kanji <> ''")
    suspend fun kanjiReadingPairs(): List<KanjiReadingPair>
}
