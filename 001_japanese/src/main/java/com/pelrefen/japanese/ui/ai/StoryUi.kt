/*
 * Holds the immutable state of the story screen. canGenerate and trapWords are recomputed from the
 * fields on every read. trapWords keeps only words whose chineseTrap is not blank and maps each
 * one to its kanji, or to its kana when there is no kanji. Two words with the same kanji therefore
 * collapse into one entry.
 */
package com.pelrefen.japanese.ui.ai

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.StoryResult

/**
 * Every field has a default, so StoryUi() is the initial loading state with no result.
 */
data class StoryUi(
    /** 进度闸门状态。 */
    val gate: ExamLoadState = ExamLoadState.Loading,
    /** 本篇会用到的单词。 */
    val words: List<Word> = emptyList(),
    val learnedToday: Int = 0,
    val reviewedToday: Int = 0,
    val result: StoryResult? = null,
    /** AI 正在生成中。 */
    val generating: Boolean = false,
    /** 短文额度用完时为 true。 */
    val quotaBlocked: Boolean = false,
    val quotaHint: String = "",
    /** 短文下方的中译文是否已展开（默认隐藏）。 */
    val showTranslation: Boolean = false,
    val errorMessage: String? = null,
    val toast: String? = null
) {
    /** 未在生成、未被额度拦住且至少有 3 个单词时可生成。 */
    val canGenerate: Boolean get() = !generating && !quotaBlocked && words.size >= 3

    /** 用到的"中文陷阱词"原文集合。 */
    val trapWords: Set<String>
        get() = words.filter { !it.chineseTrap.isNullOrBlank() }.map { it.kanji ?: it.kana }.toSet()
}
