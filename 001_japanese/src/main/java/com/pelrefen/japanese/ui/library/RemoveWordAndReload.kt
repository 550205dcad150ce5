/*
 * Suspends while a word is detached from a word list, then refreshes the list detail states.
 * Unlike the custom-word action, it makes no reference check and no store delete.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.CustomWord
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.repository.CustomWordStore

internal suspend fun removeWordAndReload(
    app: AppContainer,
    wordListId: Long,
    word: Word,
    isLoadingState: MutableState<Boolean>,
    listState: MutableState<WordList?>,
    wordsState: MutableState<List<Word>>,
    customWordStore: CustomWordStore,
    customWordsState: MutableState<List<CustomWord>>,
) {
    app.wordRepository.removeFromWordList(wordListId, word.id)
    // Runs on the caller's coroutine, so the reload follows the removal and is skipped if the
    // removal throws.
    loadWordListDetail(app, wordListId, isLoadingState, listState, wordsState, customWordStore, customWordsState)
}
