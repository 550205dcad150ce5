/*
 * Plays a sentence by fetching its audio URL from the local grammar database, then passing both to
 * the audio service.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.LocalGrammarSource

private class SpeakSentenceLambda(private val sentence: String) {
    suspend operator fun invoke() {
        val app = AppContainer.instance
        // Any lookup failure gives a null url instead of throwing.
        val url = runCatching { LocalGrammarSource(app.database).audioUrl(sentence) }.getOrNull()
        app.audioService.playSentence(sentence, url)
    }
}
