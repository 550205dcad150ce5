/*
 * Holds writing feedback read by Gson from snake_case keys, and counts errors and polish
 * suggestions.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/**
 * When buckets exist, grammarErrors is ignored: 2 mistakes and null unnatural give errorCount 2
 * even if grammarErrors holds 5, and buckets with both lists null give 0; only without buckets
 * does it return 5.
 */
data class WritingFeedback(
    @SerializedName("grammar_errors") val grammarErrors: List<WritingFix>? = null,
    @SerializedName("overall_comments") val overallComments: String? = null,
    val strengths: List<String>? = null,
    @SerializedName("areas_to_improve") val areasToImprove: List<String>? = null,
    val buckets: WritingBuckets? = null
) {
    /** Mistakes plus unnatural entries when buckets are present, otherwise the grammar errors. */
    val errorCount: Int
        get() = buckets?.let {
            (it.mistakes?.size ?: 0) + (it.unnatural?.size ?: 0)
        } ?: grammarErrors?.size ?: 0

    /** Number of polish suggestions. */
    val polishCount: Int
        get() = buckets?.polish?.size ?: 0
}
