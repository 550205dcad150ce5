/*
 * Converts every stored daily word entry into a DailyWordSync, keeping its date, word id and kind.
 */
package com.pelrefen.japanese.data.api

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.DailyWordsStore

internal suspend fun loadDailyWordSyncs(db: AppDatabase): List<DailyWordSync> =
    DailyWordsStore(db).all().map { daily -> DailyWordSync(date = daily.date, word_id = daily.wordId, kind = daily.kind) }
