/*
 * Second play entry point, making the same audioService.playWord call as playWordAudio.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

/** 另一处「播放」按钮：重用同一套服务。 */
private suspend fun playWordAudioFromPanel(app: AppContainer, w: Word) {
    app.audioService.playWord(w)
}
