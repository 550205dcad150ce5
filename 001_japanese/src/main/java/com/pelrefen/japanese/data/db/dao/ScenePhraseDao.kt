/*
 * Stores guest progress per phrase, keyed by phrase_id and written by upsert, and reads guest
 * grammar progress back in full. A phrase with no row has never been touched, so callers must
 * treat a missing row as no progress.
 */
package com.pelrefen.japanese.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.pelrefen.japanese.data.db.entity.GuestGrammarProgress
import com.pelrefen.japanese.data.db.entity.GuestPhraseProgress

@Dao
interface ScenePhraseDao {

    /**
     * Returns null when the phrase has no progress row yet.
     */
    @Query("SELECT * FROM guest_phrase_progress WHERE phrase_id = :id")
    suspend fun progress(id: Long): GuestPhraseProgress?

    @Upsert
    suspend fun upsert(row: GuestPhraseProgress)

    // Only touched rows come back.
    @Query("SELECT * FROM guest_phrase_progress")
    suspend fun all(): List<GuestPhraseProgress>

    /**
     * This read has no filter and no ordering, so rows come back in whatever order the table
     * yields.
     */
    @Query("SELECT * FROM guest_grammar_progress")
    suspend fun allGrammar(): List<GuestGrammarProgress>

    // Bulk read; rows come back only for touched phrases.
    @Query("SELECT * FROM guest_phrase_progress WHERE phrase_id IN (:ids)")
    suspend fun progress(ids: List<Long>): List<GuestPhraseProgress>
}
