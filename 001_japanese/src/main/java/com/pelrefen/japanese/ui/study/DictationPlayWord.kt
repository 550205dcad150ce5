/*
 * Plays a dictation word's audio by handing it to the app container's audio service, suspending
 * until that call returns.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word

// ── Shared logic helpers ───────────────────────────────────────────────────────

internal suspend fun playDictationWord(app: AppContainer, word: Word) {
    app.audioService.playWord(word)
}
