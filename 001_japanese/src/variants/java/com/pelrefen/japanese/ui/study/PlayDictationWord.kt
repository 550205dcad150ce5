/*
 * Plays a word's audio in dictation mode through the app's audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

suspend fun playDictationWord(app: AppContainer, word: Word) {
    app.audioService.playWord(word)
}
