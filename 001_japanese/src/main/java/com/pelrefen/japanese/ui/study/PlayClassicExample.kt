/*
 * Plays an example sentence's audio in classic mode through the app's audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample

suspend fun playClassicExample(app: AppContainer, example: WordExample) {
    app.audioService.playExample(example)
}
