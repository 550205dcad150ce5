/*
 * Draws one chapter row for a list index. The row shows the progress the view model reports for
 * that chapter's id. Clicking the row hands the chapter to onOpenChapter.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelrefen.japanese.data.listen.ReadingChapterDto

/** Item content of the reading book chapter list: one row per chapter with its progress. */
class ReadingChapterItemsContent(
    private val items: List<Any?>,
    private val vm: BookDetailViewModel,
    private val onOpenChapter: (ReadingChapterDto) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ReadingChapterDto; any other value throws ClassCastException.
        val chapter = items[index] as ReadingChapterDto
        val progress = vm.progressOf(chapter.id)

        // Remembered per callback and chapter, so the row receives the same action object until
        // either of them changes.
        val onClick = remember(onOpenChapter, chapter) {
            ReadingChapterOpenAction(onOpenChapter, chapter)
        }

        ChapterRow(chapter, progress, onClick)
    }
}
