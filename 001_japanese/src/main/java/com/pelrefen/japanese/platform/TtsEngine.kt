/*
 * Defines the platform text-to-speech contract. Callers set a rate and preferred voice, then speak
 * Japanese or Chinese text and track progress through the start and done callbacks, while
 * japaneseVoices exposes the installed voices as observable state. Only getHighQualityRank and
 * speakChinese have defaults, so implementations must supply everything else.
 */
package com.pelrefen.japanese.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * On-device Japanese text-to-speech, implemented per platform.
 */
interface TtsEngine {
    /** Whether the Japanese engine is ready on this device. */
    val isReady: Boolean

    /** Installed on-device Japanese voices. */
    val japaneseVoices: StateFlow<List<JapaneseTtsVoice>>

    /** Quality rank threshold for a voice to count as high quality. */
    fun getHighQualityRank(): Int = 300

    /**
     * Speak `text` in Japanese. [onStart] fires when speech begins and
     * [onDone] when it finishes.
     */
    fun speak(text: String, onStart: () -> Unit = {}, onDone: () -> Unit = {})

    /**
     * Speak `text` in Simplified Chinese (普通话). Same [onStart]/[onDone]
     * contract as [speak]. Default speaks nothing and just calls [onDone];
     * engines with Chinese support override it.
     */
    fun speakChinese(text: String, onStart: () -> Unit = {}, onDone: () -> Unit = {}) {
        // Calling onDone without onStart lets callers that wait for completion continue even when
        // Chinese is unsupported.
        onDone()
    }

    /** Stop any current utterance. */
    fun stop()

    /** Set the speech rate. */
    fun setRate(rate: Float)

    /** Set the preferred voice by id; null clears the preference. */
    fun setPreferredVoice(voiceId: String?)

    /** Release engine resources. */
    fun shutdown()
}
