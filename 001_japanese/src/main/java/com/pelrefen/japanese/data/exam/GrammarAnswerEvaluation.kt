/*
 * Result of grading one grammar answer.
 */
package com.pelrefen.japanese.data.exam

data class GrammarAnswerEvaluation(val isCorrect: Boolean, val correctChoiceIds: Set<Int>) {
    /**
     * Ids in ascending order, comma-joined; for example {3, 1} gives "1,3".
     */
    val correctAnswer: String get() = correctChoiceIds.sorted().joinToString(",")
}
