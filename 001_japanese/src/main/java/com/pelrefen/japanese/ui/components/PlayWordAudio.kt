/*
 * Plays a word's audio through the app-wide audio service, suspending until that call returns.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

private suspend fun playWordAudio(word: Word) {
    AppContainer.instance.audioService.playWord(word)
}
