/*
 * Plays only the word's audio, the same call that playDictationWord makes.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

internal suspend fun playDictationWordAlt(app: AppContainer, word: Word) {
    app.audioService.playWord(word)
}
