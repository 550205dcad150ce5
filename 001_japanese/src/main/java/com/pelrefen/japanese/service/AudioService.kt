/*
 * Plays Japanese pronunciations for words, example sentences and follow-along lines. It tries a
 * supplied audio URL first, then a URL looked up by word, then system text-to-speech. Remote audio
 * is downloaded once into a cache directory under the SHA-256 of its URL, and that directory is
 * trimmed oldest-first to a byte cap. Looked-up URLs live in a map that is persisted as JSON in
 * preferences with a 30-day expiry. Every URL play goes through playFromUrl, which arms
 * pendingFallback so that an engine failure re-speaks the same text by TTS. stop resets speed,
 * rate and isPlaying, and bumps a counter that cancels stale sentence plays.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.platform.AppConfig
import com.pelrefen.japanese.platform.AudioPlayerEngine
import com.pelrefen.japanese.platform.JapaneseTtsVoice
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.TtsEngine
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject

/**
 * 朗读服务：优先播放词条 audioUrl，其次 Forvo 发音（均可离线缓存），最后系统日语 TTS。
 * 跟读用 [playSentence]（URL→TTS）；播放时暂停 [ListenPlayer]。
 */
class AudioService(
    private val context: PlatformContext,
    private val engine: AudioPlayerEngine,
    private val tts: TtsEngine,
    private val pauseListening: () -> Unit = { ListenPlayer.pause() }
) {
    // The engine flow collectors run on the main thread, so their writes to pendingFallback and
    // _isPlaying share a thread with playFromUrl. SupervisorJob keeps one failing collector from
    // cancelling the other.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // timestamp is the epoch millisecond when the URL was resolved; for example, an entry fetched
    // 31 days ago is expired under a 30-day TTL.
    internal data class CachedAudioEntry(val url: String, val timestamp: Long) {
        fun isExpired(ttlMs: Long) = System.currentTimeMillis() - timestamp > ttlMs
    }

    // Keyed by the exact string sent to the lookup, which is the kanji when present, otherwise the
    // kana.
    internal val forvoCache = ConcurrentHashMap<String, CachedAudioEntry>()
    private val forvoCacheKey = "forvo_audio_cache_v2"
    // 30 days in milliseconds, which is 2,592,000,000.
    private val ttlMs = 30L * 24 * 60 * 60 * 1000
    // 150 MiB (157,286,400 bytes) is the ceiling for finished cache files, enforced by
    // trimAudioCache after each download.
    private val maxAudioCacheBytes = 150L * 1024 * 1024
    private val settingsPrefs = context.prefs("settings")
    // The text to speak if the engine reports failure for the URL it is playing; it is consumed
    // once by the failure collector and cleared by stop.
    private var pendingFallback: String? = null
    // One lock per URL, so playSentence and prefetchSentence for the same URL never write the same
    // temp file at once, while different URLs download in parallel.
    private val sentenceCacheLocks = ConcurrentHashMap<String, Any>()
    // Bumped by stop; playSentence compares it before and after its download to detect that it was
    // superseded.
    private var sentenceGeneration = 0L

    val japaneseVoices: StateFlow<List<JapaneseTtsVoice>>
        get() = tts.japaneseVoices

    internal val forvoApiKey: String
        get() = AppConfig.forvoApiKey

    // Stale files from an older cache generation are deleted before anything can play, and the
    // rate and voice are set before the first speak.
    init {
        purgeAudioCacheIfGenerationChanged()
        loadForvoCache()
        tts.setRate(DEFAULT_TTS_RATE)
        tts.setPreferredVoice(preferredJapaneseVoiceId())
        engine.onEnded = { _isPlaying.value = false }
        // Only true is forwarded here; false comes from the end callback, failure handling, stop
        // or the TTS callbacks.
        engine.isPlaying.onEach { playing -> if (playing) _isPlaying.value = true }.launchIn(scope)
        // On failure, any armed fallback text is spoken by TTS; with nothing armed, the service
        // simply reports not playing.
        engine.failure.onEach { failure ->
            if (failure != null) {
                val text = pendingFallback
                pendingFallback = null
                if (text != null) speakTTS(text) else _isPlaying.value = false
            }
        }.launchIn(scope)
    }

    // The TTS fallback always uses the kana, while the lookup prefers the kanji; for example,
    // kanji 食べる with kana たべる looks up 食べる but falls back to speaking たべる.
    suspend fun playWord(word: Word) {
        val kana = word.kana
        val hasJap = word.kanji
        val optedAudio = word.audioUrl
        if (!optedAudio.isNullOrBlank()) {
            playCachedUrl(optedAudio, kana)
            return
        }
        val forvoWord = hasJap ?: kana
        val forvoAudio = fetchForvoAudio(forvoWord)
        if (forvoAudio != null) playCachedUrl(forvoAudio, kana) else speakTTS(kana)
    }

    suspend fun playExample(example: WordExample) {
        val url = example.audioUrl
        // With a URL, an engine failure re-speaks sentenceKana; without a URL, sentenceJa is
        // spoken directly.
        if (!url.isNullOrBlank()) playCachedUrl(url, example.sentenceKana) else speakTTS(example.sentenceJa)
    }

    /** 跟读/逐句：有 URL 时先缓存再播放；URL 或网络不可用时 TTS。 */
    suspend fun playSentence(text: String, url: String?, rate: Float = 1f) {
        // stop runs first so the generation snapshot below already includes its increment.
        stop()
        val generation = sentenceGeneration
        val source = url?.let {
            // Download happens on IO under the per-URL lock. Any failure yields null, so the text
            // goes to TTS instead of streaming the remote URL.
            withContext(Dispatchers.IO) {
                runCatching {
                    val lock = sentenceCacheLocks.getOrPut(it) { Any() }
                    synchronized(lock) { cachedFileForUrl(it).toURI().toString() }
                }.getOrNull()
            }
        }
        // If stop or another playSentence ran during the download, this request is dropped so a
        // late result cannot interrupt newer playback.
        if (generation != sentenceGeneration) return
        // rate scales both paths; for example, 0.8 gives a TTS rate of 0.384 and an engine speed
        // of 0.8, and stop restores the defaults.
        tts.setRate(DEFAULT_TTS_RATE * rate)
        engine.setSpeed(rate)
        if (source != null) playFromUrl(source, text) else speakTTS(text)
    }

    /** 后台预热本句音频缓存；不会改变当前播放状态。 */
    suspend fun prefetchSentence(url: String?) {
        url ?: return
        // Errors are swallowed and the file is discarded; only the cache side effect matters.
        withContext(Dispatchers.IO) {
            runCatching {
                val lock = sentenceCacheLocks.getOrPut(url) { Any() }
                synchronized(lock) { cachedFileForUrl(url) }
            }
        }
    }

    // A fresh cached entry answers without network. A blank key returns null with no request, and
    // any network or JSON error also returns null.
    private suspend fun fetchForvoAudio(word: String): String? {
        val cached = forvoCache[word]
        if (cached != null && !cached.isExpired(ttlMs)) return cached.url

        val apiKey = forvoApiKey
        if (apiKey.isBlank()) return null

        return withContext(Dispatchers.IO) {
            try {
                val encoded = URLEncoder.encode(word, "UTF-8")
                val url = "https://apifree.forvo.com/action/word-pronunciations/format/json/word/$encoded/language/ja/key/$apiKey"
                val json = JSONObject(
                    URL(url).openConnection().apply {
                        connectTimeout = 8_000
                        readTimeout = 15_000
                    }.getInputStream().bufferedReader().use { it.readText() }
                )
                val items = json.optJSONArray("items")
                if (items != null && items.length() > 0) {
                    val item = items.getJSONObject(0)
                    val pathMp3 = item.optString("pathmp3", "")
                    val pathOgg = item.optString("pathogg", "")
                    // Only the first item is used, and mp3 is preferred over ogg.
                    val audioUrl = pathMp3.ifBlank { pathOgg }
                    if (audioUrl.isNotBlank()) {
                        forvoCache[word] = CachedAudioEntry(audioUrl, System.currentTimeMillis())
                        // The whole map is rewritten to preferences on each new entry.
                        saveForvoCache()
                        return@withContext audioUrl
                    }
                }
                null
            } catch (e: Exception) { null }
        }
    }

    private suspend fun playCachedUrl(url: String, fallbackText: String) {
        val playableUrl = withContext(Dispatchers.IO) {
            // If caching fails, the remote URL is played directly instead.
            runCatching {
                val lock = sentenceCacheLocks.getOrPut(url) { Any() }
                synchronized(lock) { cachedFileForUrl(url).toURI().toString() }
            }.getOrDefault(url)
        }
        playFromUrl(playableUrl, fallbackText)
    }

    // Blocking; callers run it on IO, and download exceptions propagate to them. A zero-length
    // file counts as missing. Touching lastModified on a hit makes trimAudioCache evict
    // least-recently-used files first.
    private fun cachedFileForUrl(url: String): File {
        val dir = audioCacheDir().apply { mkdirs() }
        val target = File(dir, "${url.sha256()}.${audioExtension(url)}")
        if (target.exists() && target.length() > 0) {
            target.setLastModified(System.currentTimeMillis())
            return target
        }

        // Writing to a .tmp file and renaming means a partial download never appears under the
        // final name; .tmp files are excluded from trimming and counting.
        val temp = File(dir, "${target.name}.tmp")
        URL(url).openConnection().apply {
            connectTimeout = 8_000
            readTimeout = 15_000
        }.getInputStream().use { input ->
            temp.outputStream().use { output -> input.copyTo(output) }
        }
        if (target.exists()) target.delete()
        temp.renameTo(target)
        target.setLastModified(System.currentTimeMillis())
        // The file just written has the newest lastModified, so it is evicted last.
        trimAudioCache()
        return target
    }

    private suspend fun playFromUrl(url: String, fallbackText: String) {
        // The engine and TTS are always driven from the main thread.
        withContext(Dispatchers.Main.immediate) {
            pauseListening()
            _isPlaying.value = true
            tts.stop()
            try {
                // The fallback is armed before load so that a failure reported during load still
                // finds its text.
                pendingFallback = fallbackText
                engine.load(url)
                engine.play()
            } catch (_: Exception) {
                // A synchronous failure is handled here, so the fallback is disarmed to avoid a
                // second TTS from the failure flow.
                pendingFallback = null
                speakTTS(fallbackText)
            }
        }
    }

    fun speakTTS(text: String) {
        pauseListening()
        engine.stop()
        // If TTS is not ready, nothing is spoken and the flag goes false, which also releases
        // playWordWithMeaning's wait.
        if (!tts.isReady) {
            _isPlaying.value = false
            return
        }
        _isPlaying.value = true
        tts.speak(
            text = text,
            onStart = { _isPlaying.value = true },
            onDone = { _isPlaying.value = false }
        )
    }

    /** 读单词时是否跟读中文义（默认关，开启后朗读日语后跟中文） */
    fun chineseTtsEnabled(): Boolean = settingsPrefs.getBoolean(CHINESE_TTS_ENABLED_KEY, false)

    // Does not change isPlaying; blank text is ignored.
    fun speakChinese(text: String) {
        if (text.isBlank()) return
        pauseListening()
        tts.speakChinese(text)
    }

    /**
     * 朗读单词日语后，若开启「读单词+义」，等日语播完（或超时）再读中文一级释义。
     */
    suspend fun playWordWithMeaning(word: Word) {
        playWord(word)
        if (!chineseTtsEnabled()) return
        val meaning = word.primaryMeaning
        if (meaning.isBlank()) return
        // playWord returns once playback has started, so this waits for the flag to drop, capped
        // at 12 s, after which the meaning is spoken anyway.
        withTimeoutOrNull(CHINESE_FOLLOW_TIMEOUT_MS) {
            isPlaying.first { !it }
        }
        speakChinese(meaning)
    }

    fun stop() {
        // The bump comes first so any in-flight playSentence sees itself superseded.
        sentenceGeneration++
        engine.setSpeed(1f)
        tts.setRate(DEFAULT_TTS_RATE)
        pendingFallback = null
        engine.stop()
        tts.stop()
        _isPlaying.value = false
    }

    /** 设置 TTS 朗读速率 */
    fun setSpeechRate(rate: Float) {
        // Overridden by playSentence and reset by stop.
        tts.setRate(rate)
    }

    fun setPreferredJapaneseVoiceId(voiceId: String) {
        settingsPrefs.edit().putString(PREFERRED_JAPANESE_VOICE_ID_KEY, voiceId).apply()
        tts.setPreferredVoice(voiceId)
    }

    fun preferredJapaneseVoiceId(): String {
        // An empty string means no preference, and the engine chooses automatically.
        return settingsPrefs.getString(PREFERRED_JAPANESE_VOICE_ID_KEY, "").orEmpty()
    }

    fun hasHighQualityJapaneseVoice(): Boolean {
        // Returns false when the voice list is empty.
        return japaneseVoices.value.any { it.qualityRank >= tts.getHighQualityRank() }
    }

    fun describePreferredJapaneseVoice(
        preferredId: String = preferredJapaneseVoiceId()
    ): String {
        // A blank id, or an id not in the current voice list, shows the automatic label.
        if (preferredId.isBlank()) return "自动（优先最高质量）"
        return japaneseVoices.value
            .firstOrNull { it.id == preferredId }
            ?.label
            ?: "自动（优先最高质量）"
    }

    fun cachedPronunciationCount(): Int {
        return cachedAudioFileCount()
    }

    // Counts every file, including .tmp, unlike cachedAudioFileCount.
    fun cachedPronunciationBytes(): Long = audioCacheDir().listFiles()?.sumOf { it.length() } ?: 0L

    fun cachedAudioFileCount(): Int {
        return audioCacheDir().listFiles()?.count { it.isFile && !it.name.endsWith(".tmp") } ?: 0
    }

    // Leaves the cache generation marker unchanged, so no purge follows on the next start.
    fun clearPronunciationCache() {
        forvoCache.clear()
        audioCacheDir().listFiles()?.forEach(File::delete)
        context.prefs("audio_cache").edit()
            .remove(forvoCacheKey)
            .apply()
    }

    fun release() {
        engine.release()
        tts.shutdown()
    }

    // Expired entries are skipped. Malformed JSON stops the load silently, keeping the entries
    // already read.
    private fun loadForvoCache() {
        try {
            val prefs = context.prefs("audio_cache")
            val cacheStr = prefs.getString(forvoCacheKey, null) ?: return
            val json = JSONObject(cacheStr)
            json.keys().forEach { key ->
                val entryJson = json.getJSONObject(key)
                val entry = CachedAudioEntry(entryJson.getString("url"), entryJson.getLong("timestamp"))
                if (!entry.isExpired(ttlMs)) forvoCache[key] = entry
            }
        } catch (_: Exception) {}
    }

    internal fun saveForvoCache() {
        try {
            // Past 500 entries, only the 300 newest by timestamp are kept; for example, 501
            // entries become 300.
            if (forvoCache.size > 500) {
                val sorted = forvoCache.entries.sortedByDescending { it.value.timestamp }
                forvoCache.clear()
                sorted.take(300).forEach { (key, entry) -> forvoCache[key] = entry }
            }
            val json = JSONObject()
            forvoCache.forEach { (key, entry) ->
                json.put(key, JSONObject().apply { put("url", entry.url); put("timestamp", entry.timestamp) })
            }
            context.prefs("audio_cache").edit()
                .putString(forvoCacheKey, json.toString())
                .apply()
        } catch (_: Exception) {}
    }

    private fun purgeAudioCacheIfGenerationChanged() {
        runCatching {
            // This return leaves the whole function because runCatching is inline. On first run
            // the stored 0 differs from 2, so the files are deleted and 2 is stored.
            if (settingsPrefs.getInt(KEY_AUDIO_CACHE_GENERATION, 0) == AUDIO_CACHE_GENERATION) return
            audioCacheDir().listFiles()?.forEach(File::delete)
            settingsPrefs.edit().putInt(KEY_AUDIO_CACHE_GENERATION, AUDIO_CACHE_GENERATION).apply()
        }
    }

    private fun audioCacheDir(): File = File(context.cacheDir, "pronunciation_audio")

    // Deletes oldest-modified files until the total fits; for example, 160 MiB with a 12 MiB
    // oldest file deletes that one and stops at 148 MiB. A failed delete does not reduce the
    // total.
    private fun trimAudioCache() {
        val files = audioCacheDir().listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?: return
        var total = files.sumOf { it.length() }
        if (total <= maxAudioCacheBytes) return
        files.sortedBy { it.lastModified() }.forEach { file ->
            if (total <= maxAudioCacheBytes) return@forEach
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    // Only the part of the URL before '?' is checked, case-insensitively, so "a.OGG?x=1" gives
    // ogg. The default is mp3.
    private fun audioExtension(url: String): String = when {
        url.substringBefore('?').endsWith(".ogg", ignoreCase = true) -> "ogg"
        url.substringBefore('?').endsWith(".m4a", ignoreCase = true) -> "m4a"
        url.substringBefore('?').endsWith(".wav", ignoreCase = true) -> "wav"
        else -> "mp3"
    }

    private fun String.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes the UTF-8 bytes and gives 64 lowercase hex characters.
        return digest.digest(toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object {
        private const val KEY_AUDIO_CACHE_GENERATION = "audio_cache_generation"
        /**
         * Changing this value makes the next construction delete all cached audio files.
         */
        const val AUDIO_CACHE_GENERATION = 2
        const val PREFERRED_JAPANESE_VOICE_ID_KEY = "preferred_japanese_voice_id"
        const val CHINESE_TTS_ENABLED_KEY = "chinese_tts_enabled"
        const val CHINESE_FOLLOW_TIMEOUT_MS = 12_000L
        /** 系统 TTS 默认语速 */
        private const val DEFAULT_TTS_RATE = 0.48f
    }
}
