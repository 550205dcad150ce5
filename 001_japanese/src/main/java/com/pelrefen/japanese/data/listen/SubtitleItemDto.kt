/*
 * Gson model of one subtitle line: its start and end in seconds, the text, an optional translation,
 * and its words with times in milliseconds.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class SubtitleItemDto(
    @SerializedName("startTime", alternate = ["start_time"]) val startTime: Double = 0.0,
    @SerializedName("endTime", alternate = ["end_time"]) val endTime: Double = 0.0,
    @SerializedName("text") val text: String? = null,
    @SerializedName("translation") val translation: String? = null,
    @SerializedName("words") val words: List<SubtitleTokenDto>? = null,
)
