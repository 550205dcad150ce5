/*
 * Declares the suspend calls that shared code uses to refresh from the database, publish one day's
 * trap entry with its quiz details, and collect a pending answer.
 */
package com.pelrefen.japanese.platform

interface WidgetBridge {
    suspend fun refreshFromDatabase()
    suspend fun updateDailyTrap(
        dateKey: String,
        word: String,
        kana: String,
        teaser: String,
        answered: Boolean,
        correct: Boolean?,
        streak: Int,
        wordId: Long,
        // 选择题选项、正确项下标、释义与解析。
        options: List<String> = emptyList(),
        correctIndex: Int = -1,
        meaning: String = "",
        explain: String = "",
    )
    /**
     * Returns a string and an index, or null when nothing is pending.
     */
    suspend fun takePendingTrapAnswer(): Pair<String, Int>? = null

    /**
     * Every call does nothing. Because this object does not override takePendingTrapAnswer, it
     * always reports null.
     */
    object Noop : WidgetBridge {
        override suspend fun refreshFromDatabase() = Unit
        override suspend fun updateDailyTrap(
            dateKey: String, word: String, kana: String, teaser: String,
            answered: Boolean, correct: Boolean?, streak: Int, wordId: Long,
            options: List<String>, correctIndex: Int, meaning: String, explain: String,
        ) = Unit
    }
}
