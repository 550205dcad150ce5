/*
 * Carries one question-bank question read through Gson, including options, passage id, audio,
 * images, and the correct and chosen option indexes. Computed properties turn nullable fields into
 * non-null defaults, so callers need no null checks.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankQuestion(
    val id: Int = 0,
    val section: String? = null,
    @SerializedName("section_label") val sectionLabel: String? = null,
    @SerializedName("mondai_no") val mondaiNo: Int? = null,
    @SerializedName("mondai_label") val mondaiLabel: String? = null,
    val stem: String? = null,
    val options: List<String>? = null,
    @SerializedName("passage_id") val passageId: Int? = null,
    @SerializedName("audio_url") val audioUrl: String? = null,
    @SerializedName("audio_seconds") val audioSeconds: Int? = null,
    val images: List<String>? = null,
    val band: String? = null,
    val note: String? = null,
    @SerializedName("correct_index") val correctIndex: Int? = null,
    val explanation: String? = null,
    @SerializedName("chosen_index") val chosenIndex: Int? = null,
    val state: String? = null,
) {
    /**
     * Gives an empty list when options is absent, so callers can iterate without null checks.
     */
    val optionList: List<String> get() = options ?: emptyList()
    val imageList: List<String> get() = images ?: emptyList()
    /**
     * True only when audioUrl is non-null and non-empty; a blank-but-present empty string counts
     * as no audio.
     */
    val isListening: Boolean get() = !audioUrl.isNullOrEmpty()
    val sectionLabelText: String get() = sectionLabel ?: ""
    val mondaiLabelText: String get() = mondaiLabel ?: ""
    val stemText: String get() = stem ?: ""
}
