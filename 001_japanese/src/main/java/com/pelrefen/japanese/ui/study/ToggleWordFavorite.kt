/*
 * Toggles the stored favorite flag, then flips the local state without re-reading it from the
 * repository.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.AppContainer

private suspend fun toggleWordFavorite(app: AppContainer, wordId: Long, isFavoriteState: MutableState<Boolean>) {
    app.wordRepository.toggleFavorite(wordId)
    isFavoriteState.value = !isFavoriteState.value
}
