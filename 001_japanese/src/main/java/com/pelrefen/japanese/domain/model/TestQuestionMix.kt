/*
 * Decides, for each 0-based question index, whether that question is a spelling one under the
 * chosen mix, and collects those indices for a given test length.
 */
package com.pelrefen.japanese.domain.model

/**
 * How the test mixes multiple-choice questions and spelling questions
 * (typing the kana).
 */
enum class TestQuestionMix(val rawValue: String, val title: String) {
    MIXED("mixed", "混合"),
    CHOICE_ONLY("choiceOnly", "只做选择"),
    SPELL_ONLY("spellOnly", "只做拼写");

    /** Whether the question at this (0-based) index is a typing question. */
    fun isSpelling(index: Int): Boolean = when (this) {
        // Indices 2, 5, 8 and so on are spelling questions, so a 10-question test has 3 of them;
        // negative indices never are.
        MIXED -> index >= 0 && index % 3 == 2
        CHOICE_ONLY -> false
        SPELL_ONLY -> index >= 0
    }

    /** The spelling indices for a test of this length, within [0, count). */
    fun spellingIndices(count: Int): Set<Int> = (0 until count).filter { isSpelling(it) }.toSet()

    companion object {
        /** In the mixed mode every third question is a spelling question. */
        const val SPELL_EVERY = 3
    }
}
