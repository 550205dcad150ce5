/*
 * Holds one grammar example sentence decoded by Gson, where the text may arrive under either the
 * snake_case sentence keys or the plain japanese/chinese keys, and ja and cn merge the two.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

/** Single grammar example — all fields optional. */
data class GrammarExample(
    val id: Int = 0,
    @SerializedName("sentence_ja") val sentenceJa: String? = null,
    @SerializedName("sentence_cn") val sentenceCn: String? = null,
    val japanese: String? = null,
    val chinese: String? = null,
    @SerializedName("sentence_reading") val sentenceReading: String? = null,
    @SerializedName("highlight_start") val highlightStart: Int? = null,
    @SerializedName("highlight_end") val highlightEnd: Int? = null,
    val difficulty: Int? = null,
    val scene: String? = null,
    @SerializedName("is_core") val isCore: Boolean? = null,
) {
    /**
     * Prefers sentenceJa, then japanese, so it is never null; if only japanese is set, ja returns
     * it.
     */
    val ja: String get() = sentenceJa ?: japanese ?: ""
    /**
     * Falls back the same way, from sentenceCn to chinese.
     */
    val cn: String get() = sentenceCn ?: chinese ?: ""
}
