/*
 * Plays a word together with its meaning through the shared audio service, for dictation.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

internal suspend fun playDictationWordWithMeaning(app: AppContainer, word: Word) {
    app.audioService.playWordWithMeaning(word)
}
