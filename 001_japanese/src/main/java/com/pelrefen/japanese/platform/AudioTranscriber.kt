/*
 * Contract for speech-to-text: check availability, install a language pack with progress reports,
 * open a file as a PCM source, then recognize its chunks at a given speed.
 */
package com.pelrefen.japanese.platform

import com.pelrefen.japanese.service.transcribe.PcmChunk
import com.pelrefen.japanese.service.transcribe.PcmSource
import java.io.File

interface AudioTranscriber {
    val isSupported: Boolean

    suspend fun availability(): TranscriberAvailability

    suspend fun installLanguagePack(onProgress: (Double) -> Unit): LanguagePackResult

    fun openPcm(file: File): PcmSource

    suspend fun recognize(chunk: PcmChunk, speed: Int): ChunkRecognition

    /**
     * Fallback for platforms without transcription. isSupported is false, the two suspend queries
     * return failure results carrying a user message, and openPcm and recognize throw, so callers
     * must check isSupported or availability before opening files or recognizing chunks.
     */
    object Unsupported : AudioTranscriber {
        override val isSupported: Boolean = false

        /**
         * The return types are narrowed to the Unavailable and Failed subtypes, so callers of this
         * object get the exact case without a type check.
         */
        override suspend fun availability(): TranscriberAvailability.Unavailable =
            TranscriberAvailability.Unavailable("这一端暂不支持录音转文字。")

        override suspend fun installLanguagePack(onProgress: (Double) -> Unit): LanguagePackResult.Failed =
            LanguagePackResult.Failed("这一端暂不支持录音转文字。")

        /**
         * This throws instead of returning an empty source, so a call that skips the support
         * checks fails at once.
         */
        override fun openPcm(file: File): PcmSource =
            throw UnsupportedOperationException("不支持录音转文字")

        override suspend fun recognize(chunk: PcmChunk, speed: Int): ChunkRecognition =
            throw UnsupportedOperationException("不支持录音转文字")
    }
}
