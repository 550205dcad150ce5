/*
 * Replays the current shadow example with the same audio service call used for the first playback.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample

internal suspend fun playShadowExampleAgain(app: AppContainer, currentExample: WordExample) {
    app.audioService.playExample(currentExample)
}
