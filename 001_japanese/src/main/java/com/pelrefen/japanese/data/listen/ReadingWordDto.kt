/*
 * Holds one word of a sentence with its reading and order; timing is nullable, so null means
 * untimed rather than zero.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ReadingWordDto(
    @SerializedName("word") val word: String? = null,
    @SerializedName("reading") val reading: String? = null,
    @SerializedName("word_order") val wordOrder: Int = 0,
    @SerializedName("start_time") val startTime: Double? = null,
    @SerializedName("end_time") val endTime: Double? = null,
)
