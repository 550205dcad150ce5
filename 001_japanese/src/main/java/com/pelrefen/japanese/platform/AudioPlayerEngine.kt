/*
 * Contract for a platform audio player: load a URL with optional metadata, control playback and
 * speed, and watch state through StateFlows.
 */
package com.pelrefen.japanese.platform

import kotlinx.coroutines.flow.StateFlow

interface AudioPlayerEngine {
    val isPlaying: StateFlow<Boolean>
    val isBuffering: StateFlow<Boolean>
    val positionSec: StateFlow<Double>
    val durationSec: StateFlow<Double>

    val failure: StateFlow<String?>

    /**
     * A settable callback; callers assign it to hear when playback ends.
     */
    var onEnded: (() -> Unit)?

    val currentUrl: String?

    fun load(url: String, meta: AudioMeta? = null)

    fun play()
    fun pause()
    fun seekTo(seconds: Double)
    fun setSpeed(speed: Float)
    fun stop()

    fun release()
}
