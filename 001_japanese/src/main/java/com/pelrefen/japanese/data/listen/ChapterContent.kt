/*
 * Bundles a chapter's details, its timed lines and an optional audio URL.
 */
package com.pelrefen.japanese.data.listen

data class ChapterContent(
    val chapter: ReadingChapterDetailDto,
    val lines: List<TimedLine>,
    val audioUrl: String?,
)
