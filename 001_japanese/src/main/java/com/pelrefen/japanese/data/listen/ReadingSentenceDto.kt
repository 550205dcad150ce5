/*
 * Holds one sentence of a reading as Gson maps it: its order, its Japanese text with an optional
 * translation and furigana HTML, its audio span in the JSON's time unit, and its words.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ReadingSentenceDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("sentence_order") val sentenceOrder: Int = 0,
    @SerializedName("japanese_text") val japaneseText: String? = null,
    @SerializedName("chinese_translation") val chineseTranslation: String? = null,
    @SerializedName("furigana_html") val furiganaHtml: String? = null,
    @SerializedName("audio_start_time") val audioStartTime: Double = 0.0,
    @SerializedName("audio_end_time") val audioEndTime: Double = 0.0,
    @SerializedName("words") val words: List<ReadingWordDto>? = null,
)
