/*
 * Wraps a transcription session as a no-argument function that cancels that session when invoked.
 */
package com.pelrefen.japanese.ui.tools

import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession

private class AudioTranscribeScreenCancel(private val session: AudioTranscriptionSession) : () -> Unit {
    override fun invoke() = session.cancel()
}
