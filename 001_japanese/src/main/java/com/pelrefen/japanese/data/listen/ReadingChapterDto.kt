/*
 * Holds one chapter as Gson maps it from snake_case JSON keys; the title may be null and the
 * numbers default to zero.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ReadingChapterDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("chapter_number") val chapterNumber: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("duration") val duration: Double = 0.0,
)
