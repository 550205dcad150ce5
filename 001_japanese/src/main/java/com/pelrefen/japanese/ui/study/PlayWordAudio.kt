/*
 * Plays a word's audio by delegating directly to the container's audioService.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

/** 播放单词音频。 */
private suspend fun playWordAudio(app: AppContainer, w: Word) {
    app.audioService.playWord(w)
}
