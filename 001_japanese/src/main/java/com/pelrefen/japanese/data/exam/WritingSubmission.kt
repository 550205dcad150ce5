/*
 * Holds one writing submission read from JSON, with Gson mapping the snake_case keys, and builds a
 * one-line summary from the counts in its optional feedback.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** 作文提交记录，feedback 可为空。 */
data class WritingSubmission(
    val id: Int = 0,
    val title: String? = null,
    @SerializedName("original_text")
    val originalText: String? = null,
    @SerializedName("corrected_text")
    val correctedText: String? = null,
    @SerializedName("diff_html")
    val diffHtml: String? = null,
    val score: Int? = null,
    @SerializedName("jlpt_level")
    val jlptLevel: String? = null,
    @SerializedName("word_count")
    val wordCount: Int? = null,
    val status: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    val feedback: WritingFeedback? = null
) {
    /** "N 处要改，M 条可优化"摘要；无 feedback 时为空串。 */
    fun getSummaryLine(): String {
        val fb = feedback ?: return ""
        val errors = fb.errorCount
        val polish = fb.polishCount
        // The combined case must come first, or the errors-only branch would catch it. For
        // example, errors 2 and polish 0 gives "2 处要改". Counts of zero or below fall through to
        // the last branch.
        return when {
            errors > 0 && polish > 0 -> "$errors 处要改，$polish 条可优化"
            errors > 0 -> "$errors 处要改"
            polish > 0 -> "没有明确错误，$polish 条可优化"
            else -> "没挑出问题"
        }
    }
}
