/*
 * Maps each self-assessment answer on a scene phrase to a label, a review rating and a verdict
 * string.
 */
package com.pelrefen.japanese.domain.model

enum class ScenePhraseRating(
    val label: String,
    val reviewRating: ReviewRating,
    /** 判定结果字符串 */
    val verdict: String,
) {
    MISSED("没想出来", ReviewRating.AGAIN, verdict = "wrong"),
    ALMOST("差一点", ReviewRating.VAGUE, verdict = "partial"),
    GOT("想出来了", ReviewRating.FAMILIAR, verdict = "correct"),
}
