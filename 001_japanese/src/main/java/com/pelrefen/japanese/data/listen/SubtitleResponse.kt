/*
 * Gson model holding the subtitle items read from JSON, possibly null.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class SubtitleResponse(
    @SerializedName("subtitles") val subtitles: List<SubtitleItemDto>? = null
)
