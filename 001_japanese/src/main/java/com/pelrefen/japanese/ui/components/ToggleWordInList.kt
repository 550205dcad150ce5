/*
 * Click callback that adds the word to one list or removes it, depending on the inList flag fixed
 * at construction. It then refreshes that list's entry in the shared item-id map.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleWordInList(
    private val scope: CoroutineScope,
    private val inList: Boolean,
    private val app: AppContainer,
    private val wordList: WordList,
    private val wordId: Long,
    private val wordListItemIds: MutableState<Map<Long, List<Long>>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            if (inList) {
                app.wordRepository.removeFromWordList(wordList.id, wordId)
            } else {
                app.wordRepository.addToWordList(wordList.id, wordId)
            }
            // Writes a copied map so the state gets a new instance, and other lists keep their
            // entries.
            wordListItemIds.value = wordListItemIds.value.toMutableMap().apply {
                this[wordList.id] = app.wordRepository.getWordListItemIds(wordList.id)
            }
        }
    }
}
