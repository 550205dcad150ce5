/*
 * Adapts a mixed item list into an index-based composable item lambda for a lazy list. Each call
 * takes the item at the index as a CustomWord, remembers a CustomWordRowAction built from the
 * shared screen state, and passes both to CustomWordRow.
 * The action is a RemoveWordFromListAction.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.repository.CustomWordStore
import kotlinx.coroutines.CoroutineScope

// Renders one custom word row of the word list, with a remembered delete action.
internal class CustomWordItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val listId: Long,
    private val customStore: CustomWordStore,
    private val isLoading: MutableState<Boolean>,
    private val list: MutableState<WordList?>,
    private val words: MutableState<List<Word>>,
    private val customWords: MutableState<List<CustomWord>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must point at a CustomWord; any other item makes this cast throw
        // ClassCastException.
        val item = items[index] as CustomWord
        // A new action is built only when one of these five keys changes; the state holders are
        // passed through but are not keys.
        val itemOnDelete = remember(scope, app, listId, item, customStore) {
            RemoveWordFromListAction(scope, app, listId, item, customStore, isLoading, list, words, customWords)
        }
        CustomWordRow(item, itemOnDelete)
    }
}
