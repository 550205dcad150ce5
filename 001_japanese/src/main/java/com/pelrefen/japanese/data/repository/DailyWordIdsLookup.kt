package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.AppDatabase

/** DailyWordIdsLookup returns the stored word ids for a date and daily-word kind (null: every kind). */
class DailyWordIdsLookup(private val db: AppDatabase) : suspend (String, String?) -> List<Long> {
    /** Looks up the word ids through a [DailyWordsStore]. */
    override suspend operator fun invoke(date: String, kind: String?): List<Long> =
        DailyWordsStore(db).wordIds(date, kind)
}
