/*
 * Plays a word's audio with its meaning for spelling, through the audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

suspend fun playSpellWordWithMeaning(app: AppContainer, word: Word) {
    app.audioService.playWordWithMeaning(word)
}
