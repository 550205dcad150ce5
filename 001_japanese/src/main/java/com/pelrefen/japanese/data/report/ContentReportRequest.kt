/*
 * Defines the JSON body for a content report, written under the snake_case keys named by
 * SerializedName, and a build function that flattens a report target and an optional claim into
 * it, leaving null every field the target kind or the claim does not supply.
 */
package com.pelrefen.japanese.data.report

import com.google.gson.annotations.SerializedName

data class ContentReportRequest(
    @SerializedName("target_type") val targetType: String,
    @SerializedName("target_id") val targetId: Int,
    val kinds: List<String>,
    val body: String,
    /** 词汇：词/译/级别/例句快照 */
    val text: String? = null,
    val translation: String? = null,
    val level: String? = null,
    val example: String? = null,
    @SerializedName("example_translation") val exampleTranslation: String? = null,
    /** 文章行：文章 id / 句序 / 原句快照 */
    @SerializedName("article_id") val articleId: Int? = null,
    val seq: Int? = null,
    /** 词义取证（声称词义+前后文），列进报告载荷 */
    @SerializedName("claimed_kind") val claimedKind: String? = null,
    val claimed: String? = null,
    @SerializedName("token_surface") val tokenSurface: String? = null,
    @SerializedName("token_reading") val tokenReading: String? = null,
    @SerializedName("left_context") val leftContext: String? = null,
    @SerializedName("right_context") val rightContext: String? = null,
) {
    companion object {
        /**
         * Word targets give text, translation, level and example fields, while article-line
         * targets give text from their sentence plus articleId and seq. An empty left or right
         * context is turned into null, so an empty and a missing context are both sent as null.
         */
        fun build(
            target: ContentReportTarget,
            kinds: List<String>,
            body: String,
            claim: ContentReportClaim?,
        ): ContentReportRequest {
            // Each safe cast is null when the target is not that subtype; if neither matches, only
            // type, id, kinds, body and claim fields get values.
            val w = target as? ContentReportTarget.Word
            val a = target as? ContentReportTarget.ArticleLine
            return ContentReportRequest(
                targetType = target.typeName,
                targetId = target.targetId,
                kinds = kinds,
                body = body,
                text = w?.text ?: a?.sentence?.text,
                translation = w?.translation,
                level = w?.level,
                example = w?.example,
                exampleTranslation = w?.exampleTranslation,
                articleId = a?.articleId,
                seq = a?.seq,
                claimedKind = claim?.claimedKind,
                claimed = claim?.claimed,
                tokenSurface = claim?.tokenSurface,
                tokenReading = claim?.tokenReading,
                leftContext = claim?.leftContext?.takeIf { it.isNotEmpty() },
                rightContext = claim?.rightContext?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
