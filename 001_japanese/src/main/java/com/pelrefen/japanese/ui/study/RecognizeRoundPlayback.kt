/*
 * Plays a recognition-round word aloud, suspending the caller until playback returns.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail

/**
 * 识别题的单词发音通路：通过全局 AppContainer 的 AudioService 播放单词。
 */
internal suspend fun playRecognizeRoundWord(word: WordDetail) {
    // Fetches the container singleton on every call instead of taking it as a parameter.
    AppContainer.instance.audioService.playWord(word.word)
}
