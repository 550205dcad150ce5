/*
 * Plays a word's audio together with its meaning for dictation, through the audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

suspend fun playDictationWordWithMeaning(app: AppContainer, word: Word) {
    app.audioService.playWordWithMeaning(word)
}
