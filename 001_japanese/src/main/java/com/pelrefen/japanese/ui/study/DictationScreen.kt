/*
 * Builds one dictation round: queued ids for the level are topped up by the backfill to the round
 * size, then resolved to word details without any UI code.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.PracticeBackfill
import com.pelrefen.japanese.service.WorkoutQueue
import java.time.LocalDateTime

/**
 * One size cap is passed to both the queue and the backfill.
 */
const val DICTATION_SIZE = 15

/** 听写一轮的词集（间隔重复优先、新词补齐），按 id 顺序返回词条详情。无 UI 依赖。 */
suspend fun loadDictationWords(
    level: String,
    repo: WordRepository,
    db: AppDatabase,
    now: LocalDateTime = LocalDateTime.now(),
): List<WordDetail> {
    val ids = WorkoutQueue.dueAndFreshIds(level, DICTATION_SIZE, db, now)
    val filled = PracticeBackfill.fill(ids, level, DICTATION_SIZE, db, now)
    val byId = repo.getWordDetails(filled).associateBy { it.word.id }
    // Ids with no detail are dropped, so a round can hold fewer than fifteen words.
    return filled.mapNotNull { byId[it] }
}
