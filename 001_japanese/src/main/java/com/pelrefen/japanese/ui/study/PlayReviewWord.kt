/*
 * Plays a review word's audio by handing it to the container's audio service.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

internal suspend fun playReviewWord(app: AppContainer, word: Word) {
    app.audioService.playWord(word)
}
