/*
 * Plays the given shadow-reading example's audio through the container's audio service, doing
 * nothing else.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample

internal suspend fun playShadowExample(app: AppContainer, currentExample: WordExample) {
    app.audioService.playExample(currentExample)
}
