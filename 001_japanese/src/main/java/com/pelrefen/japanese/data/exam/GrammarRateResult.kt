/*
 * Holds the outcome of rating a grammar point, with Gson mapping snake_case JSON keys onto the
 * fields; every field is nullable and defaults to null.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class GrammarRateResult(
    @SerializedName("grammar_id") val grammarId: Int? = null,
    val status: String? = null,
    @SerializedName("interval_days") val intervalDays: Int? = null,
    @SerializedName("next_review_at") val nextReviewAt: String? = null,
    @SerializedName("review_count") val reviewCount: Int? = null
)
