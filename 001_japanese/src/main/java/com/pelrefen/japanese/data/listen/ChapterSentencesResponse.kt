/*
 * Gson maps the JSON chapter and sentences fields here; either one is null when it is absent.
 */
package com.pelrefen.japanese.data.listen

import com.google.gson.annotations.SerializedName

data class ChapterSentencesResponse(
    @SerializedName("chapter") val chapter: ReadingChapterDetailDto? = null,
    @SerializedName("sentences") val sentences: List<ReadingSentenceDto>? = null,
)
