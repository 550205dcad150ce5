/*
 * Deletes a word list through the repository, then closes the delete confirmation and leaves the
 * current screen.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordList

internal suspend fun deleteWordListAndClose(
    app: AppContainer,
    target: WordList,
    navController: NavController,
    showDeleteConfirm: MutableState<Boolean>
) {
    // This suspends and runs first; if it throws, the dialog stays open and no navigation happens.
    app.wordRepository.deleteWordList(target)
    showDeleteConfirm.value = false
    navController.popBackStack()
}
