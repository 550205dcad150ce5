/*
 * Holds a grammar card as read by Gson, with snake_case JSON keys mapped to camelCase fields. The
 * @Transient fields are skipped by Gson, so code must set them through the constructor or copy.
 * The derived properties then use those fields to decide which choice ids count as correct and
 * whether a choice question can be shown.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class GrammarCard(
    @SerializedName("grammar_id") val grammarId: Int = 0,
    @SerializedName("grammar_code") val grammarCode: String? = null,
    @SerializedName("name_ja") val nameJa: String? = null,
    @SerializedName("name_cn") val nameCn: String? = null,
    val level: String? = null,
    val explanation: String? = null,
    val question: String? = null,
    val answer: String? = null,
    val sentence: String? = null,
    val translation: String? = null,
    val choices: List<GrammarChoice>? = null,
    val progress: GrammarSrsProgress? = null,
    @SerializedName("more_examples") val moreExamples: List<GrammarCardExample>? = null,
    @SerializedName("example_count") private val exampleCountRaw: Int? = null,
    @Transient val correctChoiceId: Int? = null,
    @Transient val note: String? = null,
    @Transient val correctChoiceIds: Set<Int>? = null,
) {
    /**
     * Checks in order: the explicit id set, then the single correctChoiceId, then grammarId
     * itself; for example, with neither set and grammarId 12 the result is {12}.
     */
    val acceptedChoiceIds: Set<Int>
        get() = correctChoiceIds ?: setOf(correctChoiceId ?: grammarId)

    /**
     * A missing example_count counts as one example.
     */
    val exampleCount: Int
        get() = exampleCountRaw ?: 1

    /**
     * Needs at least 3 choices when correctChoiceId is null and 2 otherwise; null choices count as
     * zero.
     */
    val hasChoices: Boolean
        get() = choices.orEmpty().size >= if (correctChoiceId == null) 3 else 2
}
