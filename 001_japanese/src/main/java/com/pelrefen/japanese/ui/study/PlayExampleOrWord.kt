/*
 * Plays the example's audio when one is given, otherwise the word's own audio; unlike
 * PlayExampleThenMarkPlayed, it sets no flag.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.domain.model.WordDetail

internal class PlayExampleOrWord(
    private val example: WordExample?,
    private val app: AppContainer,
    private val currentWord: WordDetail,
) {
    suspend operator fun invoke() {
        if (example != null) app.audioService.playExample(example)
        else app.audioService.playWord(currentWord.word)
    }
}
