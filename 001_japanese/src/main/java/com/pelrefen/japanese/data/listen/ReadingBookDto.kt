package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

/** 书籍列表项。 */
data class ReadingBookDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("author") val author: String? = null,
    @SerializedName("cover_image") val coverImage: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("difficulty_level") val difficultyLevel: String? = null,
    @SerializedName("total_chapters") val totalChapters: Int? = null,
) {
    /** 按逗号、顿号或空格拆分难度等级，去空白并转大写，丢弃空项。 */
    val levels: List<String>
        get() = difficultyLevel.orEmpty()
            .split(',', '、', ' ')
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() }
}
