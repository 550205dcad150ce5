/*
 * Turns a chosen chapter or article into a ready-to-play listening session and keeps the subtitle
 * highlight, resume point and study time in step with the shared ListenPlayer. load or reload goes
 * through start, which resets state and launches loadChapter or loadArticle in the ViewModel
 * scope. Both loaders end in apply, which builds the SubtitleSyncEngine, hands the media to
 * ListenPlayer and decides whether to offer a resume. Position callbacks then drive syncHighlight,
 * which updates the active line and token, credits study time and saves progress at most every 5
 * seconds. Display and speed settings are shared across items through prefs, and detach saves once
 * more when the page is left.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.ShadowAuthRepository
import com.pelrefen.japanese.data.listen.ChapterContent
import com.pelrefen.japanese.data.listen.ListenItemKey
import com.pelrefen.japanese.data.listen.ListenProgress
import com.pelrefen.japanese.data.listen.ListenProgressStore
import com.pelrefen.japanese.data.listen.ListenRepository
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.data.listen.ShadowApiException
import com.pelrefen.japanese.data.listen.SubtitleSyncEngine
import com.pelrefen.japanese.data.listen.TimedLine
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.ListenPlayer
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 听力播放 ViewModel:加载一章(audio + subtitles)、把后台 [ListenPlayer] 的进度映射到字幕高亮,
 * 提供重放/逐句/跳到某句,并按 5% 阈值记忆续听点。音频本身由 [ListenPlayer] 持有 —— 这里只观察它的 StateFlow。
 */
class ListenPlayerViewModel(
    private val linker: ExamLinker =
        DefaultExamLinker,
    private val linkIfPossible: suspend () -> Unit =
        { ShadowAuthRepository.ensureLinkedIfPossible() },
    private val chapterLoader: suspend (Int) -> ChapterContent =
        { ListenRepository.chapterContent(it) },
    private val subtitleLoader: suspend (Int) -> List<TimedLine> =
        { ListenRepository.subtitles(it) },
    private val prefs: KeyValueStore =
        AppContainer.instance.prefs("listen_prefs"),
) : ViewModel() {

    /** 要播放的目标:文章 或 章节 */
    sealed interface Source {
        /**
         * Chapter and Article map to different ListenItemKey variants, so an article and a chapter
         * with the same id still keep separate progress.
         */
        val itemKey: ListenItemKey
            get() = when (this) {
                is Article -> ListenItemKey.Article(id)
                is Chapter -> ListenItemKey.Chapter(id)
            }

        /**
         * A chapter carries no media path; its audio URL comes from chapterLoader at load time.
         */
        data class Chapter(
            val id: Int,
            val bookTitle: String,
            val chapterTitle: String,
            val coverPath: String?,
        ) : Source

        /**
         * mediaPath and videoPath go through ShadowApiClient.staticUrl; when both resolve, the
         * video URL becomes the player URL and the audio URL is passed as audioFallbackUrl.
         */
        data class Article(
            val id: Int,
            val title: String,
            val bookTitle: String,
            val mediaPath: String?,
            val coverPath: String?,
            // 视频优先:带视频就播画面,否则播音频。
            val videoPath: String? = null,
        ) : Source
    }

    // Empty covers missing audio, text or subtitles as well as Off or Unavailable content, while
    // NeedsUnlock comes only from a MemberRequired error.
    sealed interface LoadState {
        data object Idle : LoadState
        data object Loading : LoadState
        data object Ready : LoadState
        data class Empty(val message: String) : LoadState
        data class NeedsUnlock(val message: String) : LoadState
        /** 未登录/会话失效 → 引导去登录。 */
        data class NeedsLogin(val message: String) : LoadState
        /** 登录状态过期 → 提示重试。 */
        data object StaleLogin : LoadState
        data class Failed(val message: String) : LoadState
    }

    // activeLine and activeToken stay null until syncHighlight or jumpToLine sets them, and start
    // resets the whole state.
    data class UiState(
        val state: LoadState = LoadState.Idle,
        val lines: List<TimedLine> = emptyList(),
        val activeLine: Int? = null,
        val activeToken: Int? = null,
        val title: String = "",
        val subtitle: String = "",
        /** 已存在且应询问是否续听的进度 */
        val resumeOffer: ListenProgress? = null,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    // Replaced in apply for each loaded item; until then it holds no lines, so the navigation
    // methods have no line to work with.
    private var engine = SubtitleSyncEngine(emptyList())
    private var source: Source? = null
    private var loadJob: Job? = null
    // The raw item key that persistProgress compares with ListenPlayer.currentKey before writing
    // anything.
    private var itemKey: String? = null
    // Starts at 0, so the first throttledSave call always writes, because now minus 0 far exceeds
    // 5000 ms.
    private var lastSave = 0L
    private val progressSaveInterval = 5_000L   // 5s 写一次续听点

    // MARK: 设置(字幕形态 / 字号 / 倍速) —— 跨条目持久记住,本平台用 prefs 持久化

    val speeds = listOf(0.7f, 0.85f, 1.0f, 1.2f, 1.5f)
    // fontSizeIndex indexes this list; the stored default of 1 gives 17, and fontSizeLabels lines
    // up with it entry for entry.
    val fontSizes = listOf(15, 17, 20, 24)
    val fontSizeLabels = listOf("小", "标准", "大", "特大")

    // Each setting is read from prefs once, when the ViewModel is built, and is written back on
    // every set, so the choice carries over to later items.
    private val _showFurigana = mutableStateOf(prefs.getBoolean("show_furigana", true))
    var showFurigana: Boolean
        get() = _showFurigana.value
        set(v) { _showFurigana.value = v; prefs.edit().putBoolean("show_furigana", v).apply() }

    private val _showTranslation = mutableStateOf(prefs.getBoolean("show_translation", true))
    var showTranslation: Boolean
        get() = _showTranslation.value
        set(v) { _showTranslation.value = v; prefs.edit().putBoolean("show_translation", v).apply() }

    /** fontSizes 的下标(0…3)。 */
    private val _fontSizeIndex = mutableStateOf(prefs.getInt("font_size_index", 1))
    var fontSizeIndex: Int
        get() = _fontSizeIndex.value
        set(v) { _fontSizeIndex.value = v; prefs.edit().putInt("font_size_index", v).apply() }

    /** speeds 的下标(0…4)。 */
    private val _speedIndex = mutableStateOf(prefs.getInt("speed_index", 2))
    var speedIndex: Int
        get() = _speedIndex.value
        set(v) {
            // The new index is stored before it is checked against the list; an out-of-range index
            // still reaches the player as 1x through getOrElse.
            _speedIndex.value = v
            prefs.edit().putInt("speed_index", v).apply()
            ListenPlayer.setSpeed(speeds.getOrElse(v) { 1f })
        }

    // An index outside 0..3 falls back to 17, the same as the default index 1.
    val fontSize: Int get() = fontSizes.getOrElse(fontSizeIndex) { 17 }
    val speedLabel: String
        get() {
            val s = speeds.getOrElse(speedIndex) { 1f }
            // 1.0f prints as "1x" rather than "1.0x", while other speeds print as they are, for
            // example 0.85f as "0.85x".
            return if (s == 1f) "1x" else "${s}x"
        }

    /**
     * 进入播放器时调用:同一条目只加载一次;切条目才重载。
     */
    fun load(src: Source) {
        // Source is a data class, so the check compares by value; the same id with a different
        // title or path still counts as a new item and reloads.
        if (source == src) return
        start(src)
    }

    /** 重新加载当前条目。 */
    fun reload() {
        // Does nothing before the first load, since there is no source yet.
        val src = source ?: return
        start(src)
    }

    // The source and key are set before the coroutine runs, so persistProgress already points at
    // the new item while it loads.
    private fun start(src: Source) {
        source = src
        itemKey = src.itemKey.raw
        _ui.value = UiState(state = LoadState.Loading)
        // 学习时长计时：从载入新条目起算。
        studyStartedAt = System.currentTimeMillis()
        // The study clock is reset together with studyStartedAt, so seconds already credited for
        // the previous item are not subtracted from the new one.
        studyClock.reset()
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            when (src) {
                is Source.Chapter -> loadChapter(src)
                is Source.Article -> loadArticle(src)
            }
        }
    }

    /** 章节:先确保登录链接,再拉取章节内容。 */
    private suspend fun loadChapter(src: Source.Chapter) {
        // A non-null state from mapPrepareState ends the load before any content is fetched, and
        // the chapter titles are shown with it.
        mapPrepareState(linker.ensure())?.let {
            _ui.value = _ui.value.copy(state = it, title = src.chapterTitle, subtitle = src.bookTitle)
            return
        }
        try {
            // Audio is checked before the lines, so a chapter missing both reports the missing
            // audio.
            val content = chapterLoader(src.id)
            val audio = content.audioUrl
            if (audio == null) {
                _ui.value = _ui.value.copy(
                    state = LoadState.Empty("这一章还没有音频"),
                    title = src.chapterTitle, subtitle = src.bookTitle,
                )
                return
            }
            if (content.lines.isEmpty()) {
                _ui.value = _ui.value.copy(
                    state = LoadState.Empty("这一章还没有文本"),
                    title = src.chapterTitle, subtitle = src.bookTitle,
                )
                return
            }
            // Chapters pass no video flag and no fallback, so apply plays the audio URL alone.
            apply(content.lines, audio, src.itemKey, src.chapterTitle, src.bookTitle, src.coverPath)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Errors from chapterLoader or apply become a LoadState through mapLoadError, and the
            // titles stay visible.
            _ui.value = _ui.value.copy(
                state = mapLoadError(e), title = src.chapterTitle, subtitle = src.bookTitle,
            )
        }
    }

    /**
     * 文章:确定媒体地址(视频优先,否则音频),再拉字幕。
     */
    private suspend fun loadArticle(src: Source.Article) {
        // A null URL for both paths means there is no media at all, and the load stops before
        // linking or fetching subtitles.
        val audioStatic = ShadowApiClient.staticUrl(src.mediaPath)
        val videoStatic = ShadowApiClient.staticUrl(src.videoPath)
        val staticUrl = videoStatic ?: audioStatic    // 有视频就播视频,否则回落音频
        if (staticUrl == null) {
            _ui.value = _ui.value.copy(
                state = LoadState.Empty("这一篇还没有音频"),
                title = src.title, subtitle = src.bookTitle,
            )
            return
        }
        // 尽量先完成登录链接。
        linkIfPossible()
        // Unlike loadChapter, the linking result is not checked here, so subtitles are fetched
        // whether or not linking worked.
        try {
            val lines = subtitleLoader(src.id)
            // An empty subtitle list counts as having no subtitles, even when media exists.
            if (lines.isEmpty()) {
                _ui.value = _ui.value.copy(
                    state = LoadState.Empty("这一篇还没有字幕"),
                    title = src.title, subtitle = src.bookTitle,
                )
                return
            }
            // url = 画面容器(有视频就是视频,否则是音频);audioFallbackUrl = 单独音频。
            apply(lines, staticUrl, src.itemKey, src.title, src.bookTitle, src.coverPath,
                hasVideo = videoStatic != null, audioFallbackUrl = audioStatic)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _ui.value = _ui.value.copy(
                state = mapLoadError(e), title = src.title, subtitle = src.bookTitle,
            )
        }
    }

    private fun apply(
        lines: List<TimedLine>,
        url: String,
        key: ListenItemKey,
        title: String,
        subtitle: String,
        coverPath: String?,
        hasVideo: Boolean = false,
        audioFallbackUrl: String? = null,
    ) {
        // The new engine is set before the player loads, so position callbacks that arrive during
        // loading already match the new lines.
        engine = SubtitleSyncEngine(lines)
        // 仅当这条已在播放才保留位置;否则载入它自己存的续点(并提示继续),条目间不串续点。
        val sameItem = ListenPlayer.currentKey.value == key.raw && ListenPlayer.positionSec.value > 1
        ListenPlayer.load(url, key.raw, title, subtitle, ShadowApiClient.staticUrl(coverPath),
            hasVideo = hasVideo, audioFallbackUrl = audioFallbackUrl)
        ListenPlayer.setSpeed(speeds.getOrElse(speedIndex) { 1f })
        // Progress is read from ListenProgressStore by the raw key, the same key persistProgress
        // writes under.
        val saved = ListenProgressStore.progress(AppContainer.instance.context, key.raw)
        val offer = if (saved != null && !sameItem && saved.isResumable) saved else null
        // A fresh UiState replaces the old one, which clears any highlight left from an earlier
        // load.
        _ui.value = UiState(
            state = LoadState.Ready, lines = lines, title = title,
            subtitle = subtitle, resumeOffer = offer,
        )
    }

    /** 准备链接账户时的失败展示；null 表示可以继续拉课程内容。 */
    internal fun mapPrepareState(state: ExamLoadState?): LoadState? =
        when (state) {
            // A null state means linking needs no intervention and the content fetch can go ahead.
            null -> null
            ExamLoadState.NeedsLogin ->
                LoadState.NeedsLogin("登录后才能打开这一章")
            ExamLoadState.StaleLogin ->
                LoadState.StaleLogin
            is ExamLoadState.Failed ->
                LoadState.Failed(state.message)
            // Any ExamLoadState not listed above falls through to the generic failure below.
            ExamLoadState.Off ->
                LoadState.Empty("这块内容暂时不可用")
            else ->
                LoadState.Failed("登录服务暂时不可用")
        }

    /** 内容加载失败展示：身份错误进入登录，不退化成空态。 */
    private fun mapLoadError(e: Throwable): LoadState = when (e) {
        is ShadowApiException.LoginRequired -> LoadState.NeedsLogin(e.message ?: "")
        is ShadowApiException.MemberRequired -> LoadState.NeedsUnlock(e.message ?: "")
        is ShadowApiException.Unavailable -> LoadState.Empty("这块内容暂时不可用")
        else -> LoadState.Failed(e.message ?: "加载失败")
    }

    // MARK: 学习时长 —— 在播放时按增量入账（避免重复累计）

    /** 本次进入听力的起始时间（毫秒）；新条目载入时置位。 */
    private var studyStartedAt: Long = 0
    // Tracks how many active seconds have already been credited, so each tick adds only the
    // difference.
    private val studyClock = StudyClock()

    /**
     * 学习时长入账一次:取自载入起的活跃秒数,仅在播放时把尚未入账的增量写入 SessionRecorder。
     * 按差值入账=已记多少就只补多少,不因频繁调用而重复。
     */
    fun tickStudyTime() {
        // studyStartedAt is 0 until start has run, so no time is credited before the first load.
        if (studyStartedAt <= 0L) return
        val elapsed = StudyActivityClock.shared
            .activeSeconds(studyStartedAt)
        // While paused the watermark still moves forward; with 40 s elapsed at pause and 100 s at
        // resume, the 60 s gap is never credited.
        if (!ListenPlayer.isPlaying.value) {
            // 暂停/缓冲时不入账，但把水位推进到当前，避免恢复后把暂停停顿算进去。
            studyClock.markCredited(elapsed)
            return
        }
        // With 30 s already credited and 37 s now elapsed, delta is 7 and the watermark moves to
        // 37.
        val delta = studyClock.pending(elapsed)
        studyClock.markCredited(elapsed)
        if (delta <= 0) return
        viewModelScope.launch { AppContainer.instance.sessionRecorder.recordStudySeconds(delta) }
    }

    /** 由播放位置驱动的同步逻辑:更新高亮(找句/词) + 节流持久的续听点。 */
    fun syncHighlight(positionSec: Double) {
        // 每次位置回调顺带累计学习时长。
        tickStudyTime()
        // The current active line is passed to the engine as a hint for finding the line at this
        // position.
        val activeLine = engine.lineIndexAt(positionSec, _ui.value.activeLine)
        val activeToken = activeLine?.let { engine.tokenIndexAt(it, positionSec) }
        // 仅句/词变化时才发射状态。
        if (activeLine != _ui.value.activeLine || activeToken != _ui.value.activeToken) {
            _ui.value = _ui.value.copy(activeLine = activeLine, activeToken = activeToken)
        }
        // Saving comes after the highlight update and is throttled to once every 5 seconds.
        throttledSave(positionSec)
    }

    // MARK: 播放器操作

    /**
     * 跳到第 [index] 句开头。[autoPlay] 为 true(默认)时,若未在播放则开始播放;
     * `false` → 只跳到该句开头、不播放。
     */
    fun jumpToLine(index: Int, autoPlay: Boolean = true) {
        // A null start means the engine has no start for this index, and nothing changes.
        val start = engine.startOfLine(index) ?: return
        ListenPlayer.seekTo(start)
        // The highlight moves to the new line at once and the token is cleared, before the next
        // position callback corrects it.
        _ui.value = _ui.value.copy(activeLine = index, activeToken = null)
        // With autoPlay false the seek still happens, but paused playback stays paused.
        if (autoPlay && !ListenPlayer.isPlaying.value) ListenPlayer.play()
    }

    /** 重放当前句(从头再听一遍,自动播放)。 */
    fun replayCurrentLine() {
        // Does nothing when no line is active, for example before the first position callback.
        _ui.value.activeLine?.let { jumpToLine(it) }
    }

    /** 上一句:目标位置由 engine 按当前进度与当前句决定。 */
    fun goToPreviousLine() {
        // The engine chooses the target from the live player position and the active line.
        val pos = ListenPlayer.positionSec.value
        val target = engine.previousTarget(pos, _ui.value.activeLine)
        ListenPlayer.seekTo(target)
    }

    /** 下一句开头(已是末句则不动)。 */
    fun goToNextLine() {
        // A null target means there is no next line, and the player stays where it is.
        val target = engine.nextTarget(_ui.value.activeLine) ?: return
        ListenPlayer.seekTo(target)
    }

    /** 接受续听 → 跳到记住的位置并播放。 */
    fun acceptResume() {
        val offer = _ui.value.resumeOffer ?: return
        // The seek comes before play so playback starts from the saved position, and the offer is
        // cleared so it is not shown again.
        ListenPlayer.seekTo(offer.position)
        _ui.value = _ui.value.copy(resumeOffer = null)
        ListenPlayer.play()
    }

    /** 驳回续听。 */
    fun dismissResume() {
        _ui.value = _ui.value.copy(resumeOffer = null)
    }

    /**
     * 节流写续听点:距上次保存 ≥ 5s 才存。
     */
    private fun throttledSave(position: Double) {
        val now = System.currentTimeMillis()
        // Example: with a save at 10 000 ms, a call at 14 999 ms is skipped and a call at 15 000
        // ms saves.
        if (now - lastSave < progressSaveInterval) return
        lastSave = now
        persistProgress(position)
    }

    /**
     * 立即持久续听点(不节流)。仅当 [ListenPlayer] 真的在播这条才存,
     * 已到结尾(进度 ≥ 95%)则清除记录。
     */
    fun persistProgress(position: Double = ListenPlayer.positionSec.value) {
        val key = itemKey ?: return
        // A background player still playing another item must not overwrite this item's progress.
        if (ListenPlayer.currentKey.value != key) return    // 播放的不是本条,不存
        val duration = ListenPlayer.durationSec.value
        // With a 200 s duration, 190 s (95%) clears the record and 189 s saves it; a zero duration
        // always saves.
        if (duration > 0 && position / duration >= 0.95) {
            ListenProgressStore.clear(AppContainer.instance.context, key)
        } else {
            ListenProgressStore.save(AppContainer.instance.context, key, position, duration)
        }
    }

    /** 离开页面。后台播放继续,这里只兜底落点一次续听点 + 学习时长。 */
    fun detach() {
        // Not throttled, so the last position is saved even if the previous save was less than 5
        // seconds ago.
        persistProgress()
        // 离页落账一次学习时长（player 仍在播则继续计，已暂停则不计）。
        tickStudyTime()
    }
}
