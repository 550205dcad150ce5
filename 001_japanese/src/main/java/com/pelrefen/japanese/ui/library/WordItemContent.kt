/*
 * Draws the word at a list index as a collection row, pairing it with a navigation action and the
 * caller's trailing content for that word.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.Word

/** Renders a single word row inside the LazyColumn item block. */
internal class WordItemContent(
    private val words: List<Word>,
    private val navController: NavController,
    private val trailing: @Composable (Word) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val word = words[index]
        // The navigation action is remembered by navController and word, so it is rebuilt only
        // when either changes, while the trailing slot is created again on every recomposition.
        CollectionWordRow(
            word,
            remember(navController, word) { NavigateToWordDetail(navController, word) },
            { WordTrailingSlot(trailing, word)() },
        )
    }
}
