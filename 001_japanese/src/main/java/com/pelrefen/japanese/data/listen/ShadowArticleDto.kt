/*
 * Holds one article from the list response as Gson parses it, and works out which media path to
 * play. Video is chosen when the caller can play it and a video file exists; otherwise HLS, then
 * audio.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

/**
 * 文章列表里的一篇文章；`hlsUrl` 无则为空串或缺省。
 */
data class ShadowArticleDto(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("bookId") val bookId: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("audioFile") val audioFile: String? = null,
    @SerializedName("hlsUrl") val hlsUrl: String? = null,
    @SerializedName("videoFile") val videoFile: String? = null,
    @SerializedName("coverImage") val coverImage: String? = null,
    @SerializedName("hasSubtitle") val hasSubtitle: Int = 0,
) {
    /** 可播媒体相对路径：优先 HLS，其次音频；皆无 → null。 */
    val mediaPath: String?
        get() = hlsUrl?.takeIf { it.isNotEmpty() } ?: audioFile?.takeIf { it.isNotEmpty() }

    val hasPlayableMedia: Boolean get() = mediaPath != null

    val hasVideo: Boolean get() = !videoFile.isNullOrEmpty()

    /**
     * 解析实际可播路径：[videoCapable] 且有视频（[hasVideo]）→ 视频优先；
     * 否则退回音频/HLS（[mediaPath]）。
     */
    fun playablePath(videoCapable: Boolean): String? =
        if (videoCapable && hasVideo) videoFile else mediaPath
}
