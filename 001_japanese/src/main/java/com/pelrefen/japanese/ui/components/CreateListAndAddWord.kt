/*
 * Creates a named word list, adds the given word to it, and reloads every list with its item ids
 * into the shared UI state. It then resets the name and icon fields and closes the create dialog.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordList

internal suspend fun createListAndAddWord(
    app: AppContainer,
    wordId: Long,
    newListName: MutableState<String>,
    newListIcon: MutableState<String>,
    wordLists: MutableState<List<WordList>>,
    wordListItemIds: MutableState<Map<Long, List<Long>>>,
    showCreateDialog: MutableState<Boolean>
) {
    val newId = app.wordRepository.createWordList(
        newListName.value,
        newListIcon.value.ifBlank { "📝" }
    )
    app.wordRepository.addToWordList(newId, wordId)
    wordLists.value = app.wordRepository.getAllWordLists()
    // Rebuilds the whole map with one repository call per list, so it holds exactly the lists just
    // loaded.
    wordListItemIds.value = wordLists.value.associate { it.id to app.wordRepository.getWordListItemIds(it.id) }
    newListName.value = ""
    newListIcon.value = "📝"
    showCreateDialog.value = false
}
