package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

/** 书籍详情（含章节列表）。 */
data class ReadingBookDetailDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("author") val author: String? = null,
    @SerializedName("cover_image") val coverImage: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("difficulty_level") val difficultyLevel: String? = null,
    @SerializedName("total_chapters") val totalChapters: Int? = null,
    @SerializedName("chapters") val chapters: List<ReadingChapterDto>? = null,
)
