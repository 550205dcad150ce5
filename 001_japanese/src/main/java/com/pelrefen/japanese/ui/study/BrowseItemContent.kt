/*
 * Renders one word row of a lazy list, keeping at most one row expanded through two shared states:
 * the expanded word's id and its detail. Expanding sets the id at once and loads the detail in a
 * coroutine.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.WordDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row content of the browse list: an expandable word row whose detail is loaded when it is expanded.
 */
class BrowseItemContent(
    private val items: List<Word>,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val expandedWordIdState: MutableState<Long?>,
    private val expandedDetailState: MutableState<WordDetail?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, pos: Int) {
        val word = items[pos]
        val isExpanded = expandedWordIdState.value == word.id
        // Other rows get null, so only the expanded row shows the shared detail, and it stays null
        // until the load finishes.
        val detail = if (isExpanded) expandedDetailState.value else null
        // Keyed on isExpanded, so the lambda is rebuilt after each toggle and reads the current
        // expanded flag.
        val onToggle: () -> Unit = remember(isExpanded, word, scope, app) {
            {
                if (isExpanded) {
                    expandedWordIdState.value = null
                    expandedDetailState.value = null
                } else {
                    expandedWordIdState.value = word.id
                    expandedDetailState.value = null
                    scope.launch {
                        val loaded = app.wordRepository.getWordDetail(word.id)
                        if (expandedWordIdState.value == word.id) {
                            expandedDetailState.value = loaded
                        }
                    }
                }
            }
        }
        val onPlay: () -> Unit = remember(scope, app, word) {
            { scope.launch { app.audioService.playWord(word) } }
        }
        BrowseWordRow(word, isExpanded, detail, onToggle, onPlay)
    }
}
