/*
 * Gson model of one subtitle word: its text, reading, start and end times, and furigana. Every
 * field is nullable and defaults to null.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class SubtitleTokenDto(
    @SerializedName("word") val word: String? = null,
    @SerializedName("reading") val reading: String? = null,
    @SerializedName("start") val start: Double? = null,
    @SerializedName("end") val end: Double? = null,
    // Furigana segments of the token, each a list of strings.
    @SerializedName("furigana") val furigana: List<List<String>>? = null
)
