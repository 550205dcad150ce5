/*
 * Holds one grammar point's lesson: text fields plus examples, contrasts and questions, with
 * computed flags for whether optional sections have content.
 */
package com.pelrefen.japanese.data.exam

/**
 * 文法详细讲解数据
 */
data class GrammarLesson(
    val grammarId: Int,
    val nameJa: String,
    val level: String,
    val functionName: String,
    val clusterName: String,
    val explanation: String,
    val connection: String,
    val nuance: String,
    val constraintSubject: String,
    val constraintPredicate: String,
    val register: String,
    val collocation: String,
    val mistakes: String,
    val examples: List<GrammarLessonExample>,
    val contrasts: List<GrammarLessonContrast>,
    val clusterCommon: String,
    val questions: List<GrammarLessonQuestion>,
) {
    /**
     * True when any of the five usage fields is non-empty; explanation, connection and mistakes
     * are not checked.
     */
    val hasUsage: Boolean get() = nuance.isNotEmpty() || constraintSubject.isNotEmpty()
            || constraintPredicate.isNotEmpty() || register.isNotEmpty() || collocation.isNotEmpty()
    val hasContrast: Boolean get() = contrasts.isNotEmpty()
}
