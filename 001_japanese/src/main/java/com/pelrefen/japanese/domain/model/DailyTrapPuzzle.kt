/*
 * Holds one day's puzzle and derives its display text from the word; isCorrect compares a chosen
 * option index with the stored answer index.
 */
package com.pelrefen.japanese.domain.model

import com.pelrefen.japanese.data.db.entity.Word

data class DailyTrapPuzzle(
    val dateKey: String,
    val word: Word,
    /** 三选一候选——顺序已按当天洗过一次，不再随机。 */
    val options: List<String>,
    /** 同一天恒定不变；存的是 [options] 的下标。 */
    val correctIndex: Int,
) {
    /**
     * Falls back to the kana when the word has no kanji.
     */
    val displayWord: String get() = word.kanji ?: word.kana
    val trap: String get() = word.chineseTrap.orEmpty()
    /**
     * A blank memory hook is treated as having no hook.
     */
    val hook: String? get() = word.memoryHook?.takeIf { it.isNotBlank() }
    val question: String get() = "「$displayWord」在日语里是什么意思？"
    val teaser: String get() = "「$displayWord」和中文里的意思一样吗？"

    fun isCorrect(index: Int) = index == correctIndex
}
