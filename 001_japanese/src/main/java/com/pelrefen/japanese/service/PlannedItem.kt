/*
 * Models one entry in a study plan as a closed set of cases: new, intervention and review entries
 * always carry a word id, while grammar cards carry a grammar id and no word. Callers can use
 * `when` over the sealed cases, or read the shared `wordId` and `grammarId` fields without knowing
 * the case.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.ErrorIntervention

/**
 * 学习计划中的一项。
 * - [New]：新单词。
 * - [Intervention]：曾做错的单词，带 [ErrorIntervention] 记录。
 * - [Review]：到期复习的单词。
 */
sealed class PlannedItem {
    /**
     * Nullable only because grammar cards have no word; the three word cases always return a
     * non-null id.
     */
    abstract val wordId: Long?
    open val grammarId: Long? = null

    data class New(override val wordId: Long) : PlannedItem()
    data class Intervention(val item: ErrorIntervention) : PlannedItem() {
        /**
         * The id is read from the wrapped record on each access, so it always matches that record.
         */
        override val wordId: Long get() = item.wordId
    }
    data class Review(override val wordId: Long) : PlannedItem()
    /** 语法卡：[isNew] = true 是首次投放，false 是复习。 */
    data class Grammar(override val grammarId: Long, val isNew: Boolean) : PlannedItem() {
        /**
         * Always null, so code keyed on `wordId` must check `grammarId` for these cards.
         */
        override val wordId: Long? get() = null
    }
}
