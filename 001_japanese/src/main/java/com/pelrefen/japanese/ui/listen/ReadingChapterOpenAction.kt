/*
 * A no-argument click action that passes its fixed chapter to onOpenChapter each time it is
 * invoked.
 */
package com.pelrefen.japanese.ui.listen

import com.pelrefen.japanese.data.listen.ReadingChapterDto

internal class ReadingChapterOpenAction(
    private val onOpenChapter: (ReadingChapterDto) -> Unit,
    private val chapter: ReadingChapterDto,
) : () -> Unit {

    override fun invoke() {
        onOpenChapter(chapter)
    }
}
