/*
 * Saves the card's note text as the word's note, keyed by the word id.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

/**
 * The note text is read once here, so edits made after the call starts are not saved by it.
 */
suspend fun updateSimpleNote(app: AppContainer, word: Word, cardNoteText: MutableState<String>) {
    app.wordRepository.updateNote(
        word.id,
        cardNoteText.value,
    )
}
