/*
 * Plays a listening-round word aloud through the container passed in by the caller.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail

/**
 * 听力关单词发音通路：走应用上下文的 AudioService 播放单词。
 */
internal suspend fun playListenRoundWord(app: AppContainer, word: WordDetail) {
    // Only the word text is sent for playback; the other WordDetail fields are unused.
    app.audioService.playWord(word.word)
}
