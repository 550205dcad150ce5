/*
 * Replays a word in dictation by calling the same playWord as playDictationWord.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

suspend fun playDictationWordAgain(app: AppContainer, word: Word) {
    app.audioService.playWord(word)
}
