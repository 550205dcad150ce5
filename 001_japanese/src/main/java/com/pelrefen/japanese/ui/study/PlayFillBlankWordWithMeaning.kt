/*
 * Plays a word's audio together with its meaning for fill-in-the-blank, through the audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

suspend fun playFillBlankWordWithMeaning(app: AppContainer, word: Word) {
    app.audioService.playWordWithMeaning(word)
}
