/*
 * Keeps one shared audio/video player and mirrors its state into read-only flows for the UI.
 * `ensureInitialized` creates the engine once and forwards its playing, buffering, position,
 * duration and failure streams into local flows. `load` resets those flows, records the key and
 * metadata, and hands the source to the engine; `play` must be called separately to start
 * playback. If a video source fails and an audio URL was supplied, the failure is not shown; the
 * same engine reloads the audio instead. The chosen speed is kept here, so it survives engine
 * creation and every reload.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AudioMeta
import com.pelrefen.japanese.platform.AudioPlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Process-wide 听力 (listen-to-the-passage) playback controller: a single, lazily created engine
 * whose playing / buffering / position / duration / failure state is mirrored into state flows.
 */
object ListenPlayer {
    /**
     * Collectors run on the main dispatcher, and the SupervisorJob keeps one failed collector from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Volatile so the unsynchronized first check in `ensureInitialized` sees an engine published
     * by another thread.
     */
    @Volatile private var engine: AudioPlayerEngine? = null

    /** Parent of the current engine's collectors, cancelled when that engine is released. */
    private var engineJob: Job? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()

    private val _positionSec = MutableStateFlow(0.0)
    val positionSec = _positionSec.asStateFlow()

    private val _durationSec = MutableStateFlow(0.0)
    val durationSec = _durationSec.asStateFlow()

    private val _isBuffering = MutableStateFlow(false)
    val isBuffering = _isBuffering.asStateFlow()

    private val _failure = MutableStateFlow<String?>(null)
    val failure = _failure.asStateFlow()

    private val _speed = MutableStateFlow(1f)
    val speed = _speed.asStateFlow()

    private val _currentKey = MutableStateFlow<String?>(null)
    val currentKey = _currentKey.asStateFlow()

    /** Whether the currently-loaded item is video. */
    private val _hasVideo = MutableStateFlow(false)
    val hasVideo = _hasVideo.asStateFlow()
    /**
     * Non-null only while a video source with a fallback is loaded; used once, then cleared.
     */
    private var audioFallbackUrl: String? = null
    private var lastMeta: AudioMeta? = null

    /** Fired when the current passage plays to its natural end. */
    var onReachEnd: (() -> Unit)? = null

    fun engineOrNull(): AudioPlayerEngine? = engine

    fun ensureInitialized(): AudioPlayerEngine {
        engine?.let { return it }
        // Double-checked locking ensures only one engine is created and its collectors are
        // launched only once.
        synchronized(this) {
            engine?.let { return it }
            val e = AppContainer.instance.platform.createAudioPlayer(true)
            val job = SupervisorJob(scope.coroutineContext[Job])
            engineJob = job
            val engineScope = scope + job
            e.isPlaying.onEach { _isPlaying.value = it }.launchIn(engineScope)
            e.isBuffering.onEach { _isBuffering.value = it }.launchIn(engineScope)
            e.positionSec.onEach { _positionSec.value = it }.launchIn(engineScope)
            e.durationSec.onEach { _durationSec.value = it }.launchIn(engineScope)
            // A failure on video that has a fallback URL triggers a reload instead of being
            // published; `fallBackToAudio` clears the URL, so a second failure is published.
            e.failure.onEach { f ->
                if (f != null && _hasVideo.value && audioFallbackUrl != null) fallBackToAudio(e, audioFallbackUrl!!)
                else _failure.value = f
            }.launchIn(engineScope)
            e.onEnded = {
                _isPlaying.value = false
                onReachEnd?.invoke()
            }
            engine = e
            return e
        }
    }

    /**
     * Load a passage's 听力 source by [key]. No-ops if [key] is already loaded with a source. [title]
     * and [artist] make up the track metadata. [audioFallbackUrl] is kept only when [hasVideo] is set,
     * and is loaded instead if the video source reports a failure.
     */
    fun load(
        url: String, key: String, title: String, artist: String, artworkUrl: String?,
        hasVideo: Boolean = false, audioFallbackUrl: String? = null,
    ) {
        // After `unload` the key is null, so the same passage loads again.
        if (_currentKey.value == key && engine?.currentUrl != null) return
        val e = ensureInitialized()
        _failure.value = null
        _positionSec.value = 0.0
        _durationSec.value = 0.0
        _isBuffering.value = true  // shown as buffering until the engine reports its own state
        _currentKey.value = key
        _hasVideo.value = hasVideo
        this.audioFallbackUrl = audioFallbackUrl.takeIf { hasVideo }
        val meta = AudioMeta(title, artist, artworkUrl)
        lastMeta = meta
        e.load(url, meta)
        e.setSpeed(_speed.value)
        // Playback starts when `play()` is called, not on load.
    }

    /** Video failed → reload the same engine with the audio track, resuming if it was playing. */
    private fun fallBackToAudio(e: AudioPlayerEngine, url: String) {
        // The playing flag is read before reloading so playback resumes only if it was already
        // running.
        val resume = _isPlaying.value
        _hasVideo.value = false
        audioFallbackUrl = null
        _isBuffering.value = true
        e.load(url, lastMeta)
        e.setSpeed(_speed.value)
        if (resume) e.play()
    }

    /**
     * Speed is applied again before every play, so the stored value always wins.
     */
    fun play() { engine?.apply { setSpeed(_speed.value); play() } }
    fun pause() { engine?.pause() }
    fun toggle() { if (_isPlaying.value) pause() else play() }

    fun seekTo(seconds: Double) {
        val e = engine ?: return
        val dur = _durationSec.value
        // With a duration of 120, a request of 130 becomes 120 and one of -5 becomes 0; if the
        // duration is still 0 (unknown), only the lower bound applies.
        val t = seconds.coerceAtLeast(0.0).let { if (dur > 0) it.coerceAtMost(dur) else it }
        e.seekTo(t)
        // The position is set at once, so the UI moves before the engine reports it.
        _positionSec.value = t
    }

    /**
     * Relative seek, e.g. skipping -15 from 10 becomes a seek to -5, which is clamped to 0.
     */
    fun skip(seconds: Double) = seekTo(_positionSec.value + seconds)

    fun setSpeed(value: Float) {
        // Stored even when no engine exists, so a later load or play applies it.
        _speed.value = value
        engine?.setSpeed(value)
    }

    /** Stop and drop the loaded source. */
    fun unload() {
        engine?.stop()
        _currentKey.value = null
        _hasVideo.value = false
        audioFallbackUrl = null
        _isPlaying.value = false
        _isBuffering.value = false
        _positionSec.value = 0.0
        _durationSec.value = 0.0
    }

    fun release() {
        engineJob?.cancel()
        engineJob = null
        engine?.release()
        // Clearing the engine makes the next `ensureInitialized` create a fresh one.
        engine = null
        _currentKey.value = null
    }
}
