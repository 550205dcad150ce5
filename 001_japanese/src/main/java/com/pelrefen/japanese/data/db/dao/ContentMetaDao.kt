/*
 * Room data access for the tables that sit beside the dictionary: word_meta (frequency rank,
 * pitch accent, same-as-Chinese flag), custom_words (entries the learner adds), the sync fields of
 * word_lists, and batch reads of guest_word_progress. Custom words appear in word lists under the
 * negative ids of CustomWord.listId, -(id + 1000000000).
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordMeta

@Dao
interface ContentMetaDao {

    // 待上传的词表：从未同步，或同步后又有改动（含软删）
    @Query("SELECT * FROM word_lists WHERE synced_at IS NULL OR updated_at IS NULL OR updated_at > synced_at ORDER BY sort_order, id")
    suspend fun listsPendingSync(): List<WordList>

    @Query("SELECT * FROM word_lists WHERE uuid = :uuid LIMIT 1")
    suspend fun listByUuid(uuid: String): WordList?

    /**
     * Gives the list a sync identity: uuid, source and updated_at are written and synced_at is
     * cleared, so the next upload sends it.
     */
    @Query("UPDATE word_lists SET uuid = :uuid, updated_at = :now, source = :source, synced_at = NULL WHERE id = :listId")
    suspend fun fillListSyncFields(listId: Long, uuid: String, now: String, source: String)

    // 仍引用该词的（未软删）词表条目数
    @Query("SELECT COUNT(*) FROM word_list_items WHERE word_id = :wordId AND deleted_at IS NULL")
    suspend fun listReferences(wordId: Long): Int

    @Query("SELECT word_id FROM word_meta WHERE same_as_chinese = 1 AND word_id IN (:ids)")
    suspend fun sameAsChineseIds(ids: List<Long>): List<Long>

    @Query("SELECT word_id FROM word_meta WHERE frequency_rank IS NOT NULL AND frequency_rank <= :rank")
    suspend fun wordIdsWithRankUpTo(rank: Int): List<Long>

    @Query("SELECT * FROM word_meta WHERE word_id IN (:ids)")
    suspend fun metaFor(ids: List<Long>): List<WordMeta>

    @Query("SELECT * FROM word_meta WHERE word_id = :wordId")
    suspend fun meta(wordId: Long): WordMeta?

    @Query("SELECT * FROM guest_word_progress WHERE word_id IN (:ids)")
    suspend fun progressFor(ids: List<Long>): List<GuestWordProgress>

    @Query("SELECT * FROM custom_words WHERE surface = :surface LIMIT 1")
    suspend fun customWordBySurface(surface: String): CustomWord?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertCustomWord(word: CustomWord): Long

    @Query("SELECT * FROM custom_words WHERE id = :id")
    suspend fun customWord(id: Long): CustomWord?

    @Query("SELECT * FROM custom_words WHERE id IN (:ids)")
    suspend fun customWords(ids: List<Long>): List<CustomWord>

    @Query("DELETE FROM custom_words WHERE id = :id")
    suspend fun deleteCustomWord(id: Long)

    // 词表中的自定义生词：条目 word_id 为 -(id + 1000000000)，按加入时间排列
    @Query("""
        SELECT c.* FROM custom_words c
        JOIN word_list_items i ON i.word_id = -(c.id + 1000000000)
        WHERE i.list_id = :listId AND i.deleted_at IS NULL
        ORDER BY i.added_at, i.id
    """)
    suspend fun customWordsInList(listId: Long): List<CustomWord>
}
