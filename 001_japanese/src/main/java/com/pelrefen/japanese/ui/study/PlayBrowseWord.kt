/*
 * Plays a word's audio for browse mode by delegating to the app's audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

suspend fun playBrowseWord(app: AppContainer, word: Word) {
    app.audioService.playWord(word)
}
