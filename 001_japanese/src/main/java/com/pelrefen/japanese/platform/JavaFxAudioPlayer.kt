/*
 * Plays audio and video through a JavaFX MediaPlayer and exposes playback state as StateFlows.
 * Commands to the player run on the JavaFX thread through fx(), which first makes sure the toolkit
 * is running. MediaPlayer callbacks push state back onto the Swing event thread through ui(). load
 * must come before play, seek or speed changes can take effect. playRequested remembers a play()
 * made while media is still loading, so the onReady handler can start playback.
 */
package com.pelrefen.japanese.platform

import java.io.File

import javafx.application.Platform
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration

import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class JavaFxAudioPlayer : AudioPlayerEngine {
    private var player: MediaPlayer? = null
    /**
     * Holds the current MediaPlayer so a view can render its video; it is null between a load and
     * the player being ready.
     */
    private val _videoPlayer = MutableStateFlow<MediaPlayer?>(null)
    internal val videoPlayer: StateFlow<MediaPlayer?> = _videoPlayer.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _isBuffering = MutableStateFlow(false)
    override val isBuffering: StateFlow<Boolean> = _isBuffering.asStateFlow()

    private val _positionSec = MutableStateFlow(0.0)
    override val positionSec: StateFlow<Double> = _positionSec.asStateFlow()

    private val _durationSec = MutableStateFlow(0.0)
    override val durationSec: StateFlow<Double> = _durationSec.asStateFlow()

    private val _failure = MutableStateFlow<String?>(null)
    override val failure: StateFlow<String?> = _failure.asStateFlow()

    override var onEnded: (() -> Unit)? = null
    override var currentUrl: String? = null

    /**
     * Kept so every new player, and every play(), reapplies the last chosen rate.
     */
    private var speed: Float = 1f
    /**
     * Set by play; cleared by pause, stop and load; read by the onReady handler.
     */
    private var playRequested: Boolean = false

    /**
     * Runs the block inline when already on the Swing event thread, otherwise queues it there.
     */
    private fun ui(block: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    private fun fx(block: () -> Unit) {
        // Platform.runLater throws if the toolkit was never started, so startup must come first.
        JavaFxRuntime.ensureStarted()
        if (Platform.isFxApplicationThread()) block() else Platform.runLater(block)
    }

    /**
     * Media needs a URI string: "/tmp/a.mp3" becomes "file:/tmp/a.mp3", while http, https and
     * file: URLs pass through unchanged.
     */
    private fun toMediaSource(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
            url
        } else {
            File(url).toURI().toString()
        }

    override fun load(url: String, meta: AudioMeta?) {
        // State is reset at once on the caller thread so observers see buffering immediately; the
        // player swap happens later on the FX thread.
        currentUrl = url
        _failure.value = null
        _positionSec.value = 0.0
        _durationSec.value = 0.0
        _isBuffering.value = true
        _isPlaying.value = false
        playRequested = false
        fx {
            // The old player is disposed first so only one player holds media resources.
            player?.dispose()
            player = null
            ui { _videoPlayer.value = null }
            val mp = try {
                MediaPlayer(Media(toMediaSource(url)))
            } catch (e: Exception) {
                ui {
                    _isBuffering.value = false
                    _failure.value = e.message ?: "音频无法播放"
                }
                return@fx
            }
            mp.rate = speed.toDouble()
            mp.setOnReady {
                val d = mp.media.duration
                ui {
                    // Unknown or indefinite durations become 0.0, which seekTo treats as having no
                    // upper limit.
                    _durationSec.value = if (d == null || d.isUnknown || d.isIndefinite) 0.0 else d.toSeconds()
                    _isBuffering.value = false
                }
                if (playRequested) mp.play()
            }
            mp.setOnPlaying { ui { _isPlaying.value = true; _isBuffering.value = false } }
            mp.setOnPaused { ui { _isPlaying.value = false } }
            mp.setOnStopped { ui { _isPlaying.value = false } }
            mp.setOnStalled { ui { _isBuffering.value = true } }
            mp.setOnEndOfMedia {
                // JavaFX stays PLAYING at the end (play() is then a no-op and onPlaying never fires
                // again): rewinding and then pausing leaves it PAUSED at the start, so play replays.
                mp.seek(mp.startTime)
                mp.pause()
                ui {
                    _isPlaying.value = false
                    // Position snaps to the duration so the end shows even if the last time update
                    // lagged.
                    _positionSec.value = _durationSec.value
                    onEnded?.invoke()
                }
            }
            mp.setOnError {
                val msg = mp.error?.message ?: "音频无法播放"
                ui {
                    _isBuffering.value = false
                    _isPlaying.value = false
                    _failure.value = msg
                }
            }
            // This listener fires on the FX thread, so each update hops to the Swing thread.
            mp.currentTimeProperty().addListener { _, _, now ->
                ui { _positionSec.value = now.toSeconds() }
            }
            // The player is assigned only after all handlers are attached, so play and seek never
            // act on a half-configured player.
            player = mp
            ui { _videoPlayer.value = mp }
        }
    }

    override fun play() {
        playRequested = true
        fx { player?.let { it.rate = speed.toDouble(); it.play() } }
    }

    override fun pause() {
        playRequested = false
        fx { player?.pause() }
    }

    override fun seekTo(seconds: Double) {
        // 先立即更新位置状态，再在 FX 线程上 seek
        val duration = _durationSec.value
        // With duration 30, -5 becomes 0 and 40 becomes 30; with duration 0, 40 stays 40.
        val target = seconds.coerceAtLeast(0.0).let { if (duration > 0) it.coerceAtMost(duration) else it }
        _positionSec.value = target
        fx { player?.seek(Duration.seconds(target)) }
    }

    override fun setSpeed(speed: Float) {
        this.speed = speed
        fx { player?.rate = speed.toDouble() }
    }

    override fun stop() {
        playRequested = false
        currentUrl = null
        fx {
            player?.stop()
            player?.dispose()
            player = null
        }
        _videoPlayer.value = null
        _isPlaying.value = false
        _isBuffering.value = false
        _positionSec.value = 0.0
        _durationSec.value = 0.0
    }

    /**
     * Releasing is the same as stopping: the player is disposed and all state is cleared.
     */
    override fun release() = stop()
}
