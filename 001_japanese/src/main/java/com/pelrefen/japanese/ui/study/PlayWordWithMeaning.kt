/*
 * Plays the current word with its meaning through the app's audio service, suspending until that
 * call returns.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail

internal class PlayWordWithMeaning(
    private val app: AppContainer,
    private val currentWord: WordDetail,
) {
    suspend operator fun invoke() {
        app.audioService.playWordWithMeaning(currentWord.word)
    }
}
