/*
 * Renders one subtitle row in a lazy list: it takes the line at index, compares it with the UI
 * state's active line, reads display settings from the view model and hands everything to
 * SubtitleLine.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelrefen.japanese.data.listen.TimedLine

class SubtitleItemContent(
    private val items: List<TimedLine>,
    private val vm: ListenPlayerViewModel,
    private val onBackToCurrent: () -> Unit,
    private val source: ListenPlayerViewModel.Source,
    private val onReport: (TimedLine) -> Unit,
    private val ui: State<ListenPlayerViewModel.UiState>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val line = items[index]
        val active = line.index == ui.value.activeLine
        // Only the active row receives the active token; every other row gets null, so at most one
        // row highlights a token.
        val activeToken = if (line.index == ui.value.activeLine) ui.value.activeToken else null
        val showFurigana = vm.showFurigana
        val showTranslation = vm.showTranslation
        val fontSize = vm.fontSize
        // Remembered per view model, line and callback, so the row keeps the same click object
        // across recompositions.
        val remembered = remember(vm, line, onBackToCurrent) {
            JumpToLineAction(vm, line, onBackToCurrent)
        }

        SubtitleLine(
            line = line,
            isActive = active,
            activeTokenIndex = activeToken,
            showFurigana = showFurigana,
            showTranslation = showTranslation,
            fontSize = fontSize,
            onClick = remembered,
            onLongClick = if (reportTarget(source, line) != null) {
                remember(onReport, line) {
                    ReportLineAction(onReport, line)
                }
            } else {
                null
            }
        )
    }
}
