/*
 * Draws one level filter chip in a lazy list and reads and writes the shared filter and entries
 * state.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelrefen.japanese.data.repository.MistakeEntry
import com.pelrefen.japanese.domain.model.JLPTLevel

internal class LevelItemContent(
    private val items: List<Any?>,
    private val levelFilter: MutableState<String?>,
    private val entries: MutableState<List<MistakeEntry>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a level string, or this cast throws.
        val level = items[index] as String
        FilterChipButton(
            label = JLPTLevel.displayName(level),
            count = entries.value.count { it.word.jlptLevel == level },
            selected = levelFilter.value == level,
            onClick = remember(levelFilter, level) { { levelFilter.value = level } }
        )
    }
}
