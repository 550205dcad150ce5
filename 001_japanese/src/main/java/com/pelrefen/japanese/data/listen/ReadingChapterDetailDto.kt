/*
 * Holds one chapter's details as parsed by Gson and derives a resource path from its stored audio
 * path.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

/** 章节详情。 */
data class ReadingChapterDetailDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("book_id") val bookId: Int = 0,
    @SerializedName("chapter_number") val chapterNumber: Int = 0,
    @SerializedName("title") val title: String? = null,
    /** 音频路径：含 '/' 则原样用；仅文件名则补 books/audios/。 */
    @SerializedName("audio_path") val audioPath: String? = null,
    @SerializedName("duration") val duration: Double = 0.0,
) {
    /**
     * Recomputed on every read; null means no usable audio path.
     */
    val audioResourcePath: String?
        get() {
            val p = audioPath ?: return null
            if (p.isEmpty()) return null
            // Example: "x/a.mp3" stays unchanged, while "a.mp3" becomes "books/audios/a.mp3".
            return if (p.contains('/')) p else "books/audios/$p"
        }
}
