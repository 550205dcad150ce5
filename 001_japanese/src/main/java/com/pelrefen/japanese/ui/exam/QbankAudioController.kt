/*
 * Drives an audio engine for one question's clip and mirrors its playback into Compose state for
 * the UI. attach swaps the clip; toggle and replay pause the separate listening player before
 * starting. tick must be called repeatedly to refresh isPlaying and progress, which are otherwise
 * set only by attach and the end callback.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.service.ListenPlayer

/**
 * 题目音频播放器 UI 状态控制器。
 */
class QbankAudioController(
    private val player: AudioPlayerEngine = AppContainer.instance.platform.createAudioPlayer(),
    private val pauseListening: () -> Unit = { ListenPlayer.pause() },
) {
    var url by mutableStateOf<String?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    var isSlow by mutableStateOf(false)
        private set
    var progress by mutableStateOf(0f)
        private set

    init {
        // This flag lets toggle rewind a finished clip instead of resuming at its end.
        player.onEnded = {
            ended = true
            isPlaying = false
        }
    }

    fun attach(newUrl: String?) {
        // Repeated calls with the current URL keep the playback position; a null URL stops
        // playback and loads nothing.
        if (newUrl == url) return
        player.stop()
        url = newUrl
        ended = false
        progress = 0f
        if (newUrl != null) player.load(newUrl)
    }

    fun toggle() {
        url ?: return
        // Reads the engine's own flag, since isPlaying can lag until the next tick.
        if (player.isPlaying.value) {
            player.pause()
        } else {
            pauseListening()
            if (ended) {
                player.seekTo(0.0)
                ended = false
            }
            // Speed is reapplied on every start; slow mode plays at 0.75×.
            player.setSpeed(if (isSlow) 0.75f else 1f)
            player.play()
        }
    }

    fun replay() {
        url ?: return
        pauseListening()
        player.seekTo(0.0)
        ended = false
        player.setSpeed(if (isSlow) 0.75f else 1f)
        player.play()
    }

    fun toggleSlow() {
        isSlow = !isSlow
        player.setSpeed(if (isSlow) 0.75f else 1f)
    }

    fun pause() {
        player.pause()
    }

    fun tick() {
        isPlaying = player.isPlaying.value
        val duration = player.durationSec.value
        // Example: 30 s into a 120 s clip gives 0.25; an unknown or zero duration shows 0.
        progress = if (duration > 0.0) {
            (player.positionSec.value / duration).toFloat().coerceIn(0f, 1f)
        } else {
            0f
        }
    }

    fun release() {
        player.release()
    }
}
