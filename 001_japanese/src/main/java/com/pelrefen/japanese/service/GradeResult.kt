/*
 * Bundles one graded answer's verdict and normalized rating with optional error details: error
 * type, confusable word, highlight range and correct answer text.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict

data class GradeResult(
    val verdict: ReviewVerdict,
    val errorType: ErrorType?,
    val normalizedRating: ReviewRating,
    val confusableWordId: Long? = null,
    val highlightRange: IntRange? = null,
    val correctAnswer: String = "",
) {
    /**
     * A SYNONYM verdict also counts as correct; every other verdict besides CORRECT returns false.
     */
    fun isCorrect(): Boolean = verdict == ReviewVerdict.CORRECT || verdict == ReviewVerdict.SYNONYM
}
