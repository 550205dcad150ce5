/*
 * Builds a click handler that launches on the given scope, detaches a custom word from one word
 * list, and deletes the custom word once no list refers to it. It then reloads the list detail
 * into the shared Compose states.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.repository.CustomWordStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Removes the custom word from this list; deletes the custom word itself once nothing references it anymore. */
internal class RemoveWordFromListAction(
    private val scope: CoroutineScope,
    private val app: AppContainer,
    private val wordListId: Long,
    private val customWord: CustomWord,
    private val customWordStore: CustomWordStore,
    private val isLoadingState: MutableState<Boolean>,
    private val listState: MutableState<WordList?>,
    private val wordsState: MutableState<List<Word>>,
    private val customWordsState: MutableState<List<CustomWord>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The list entry is keyed by listWordId, while the store deletes by the custom word's
            // own id.
            val wordId = customWord.listWordId
            app.wordRepository.removeFromWordList(wordListId, wordId)
            // Removal comes first, so the count no longer includes this list.
            val remaining = app.database.contentMetaDao().listReferences(wordId)
            // Any count above zero keeps the custom word; for example, 1 means another list still
            // holds it.
            if (remaining == 0) customWordStore.delete(customWord.id)
            // The reload runs only after the earlier steps succeed, because a throw ends the
            // coroutine before the states refresh.
            loadWordListDetail(app, wordListId, isLoadingState, listState, wordsState, customWordStore, customWordsState)
        }
    }
}
