/*
 * Plays the example's audio, or the word's own audio when no example is given, then sets the
 * shared played flag.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableState
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.domain.model.WordDetail

internal class PlayExampleThenMarkPlayed(
    private val example: WordExample?,
    private val app: AppContainer,
    private val currentWord: WordDetail,
    private val hasPlayed: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (example != null) app.audioService.playExample(example)
        else app.audioService.playWord(currentWord.word)
        // The flag is set only after playback returns normally, so a thrown error leaves it
        // unchanged.
        hasPlayed.value = true
    }
}
