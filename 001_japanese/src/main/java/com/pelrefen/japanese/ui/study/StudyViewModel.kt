/*
 * Holds the state of one study session and publishes it as a StudyUiState flow. A session starts
 * in one of three ways: by level and mode, as a scoped test, or from specific word ids. Each entry
 * point resets the per-session sets, draws a new session id and sets the continuation flag before
 * loading words or waiting for test questions. Study time is the restored seconds plus the
 * activity clock's active seconds. flushStudyTime saves the session, then credits only the seconds
 * not yet credited. It does this under a mutex shared by all instances, against a watermark kept
 * in the settings prefs and tied to the session's start time.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.SpellInputRule
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.TestQuestionMix
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.AchievementService
import com.pelrefen.japanese.service.ErrorFeedback
import com.pelrefen.japanese.service.ErrorInterventionStore
import com.pelrefen.japanese.service.ExpectedAnswer
import com.pelrefen.japanese.service.ExperimentPrefs
import com.pelrefen.japanese.service.FatigueDetector
import com.pelrefen.japanese.service.Feedback
import com.pelrefen.japanese.service.GradeResult
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.ListenQueue
import com.pelrefen.japanese.service.PlannedItem
import com.pelrefen.japanese.service.PracticeBackfill
import com.pelrefen.japanese.service.QuestionRouter
import com.pelrefen.japanese.service.RoutedQuestion
import com.pelrefen.japanese.service.RoutedQuestionKind
import com.pelrefen.japanese.service.SessionPlanner
import com.pelrefen.japanese.service.SessionRecorder
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import com.pelrefen.japanese.service.WorkoutQueue
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StudyViewModel(
    private val activityClock: StudyActivityClock = StudyActivityClock.shared,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val app = AppContainer.instance
    internal val wordRepo = app.wordRepository
    private val sessionRecorder = app.sessionRecorder
    private val achievementService = app.achievementService
    private val studyClock = StudyClock()
    private var restoredActiveSeconds = 0
    private var resumedSegmentStart: Long? = null

    // Adds the restored seconds to the active seconds measured from the resumed segment start, or
    // from start when no segment was resumed. For example, 120 restored seconds plus 30 active
    // seconds gives 150.
    private fun elapsedSeconds(start: Long): Int =
        restoredActiveSeconds + activityClock.activeSeconds(resumedSegmentStart ?: start)

    private fun newSessionStart(): Long {
        // Clears the clock and the restore state, so a new session never inherits the credit or
        // seconds of an earlier one.
        studyClock.reset()
        restoredActiveSeconds = 0
        resumedSegmentStart = null
        return nowMillis()
    }

    /**
     * Saves the session state and credits the elapsed study time under the
     * shared study-time mutex.
     */
    fun flushStudyTime() {
        val start = _uiState.value.sessionStartTime
        // A start of zero or less means no session has begun, so nothing is saved or credited.
        if (start <= 0L) return
        // Elapsed is taken before the coroutine launches, so the credit uses the time as it stood
        // at the flush.
        val elapsed = elapsedSeconds(start)
        saveSessionState()
        viewModelScope.launch {
            // Finish the credit even if the scope is cancelled during teardown.
            withContext(NonCancellable) {
                creditStudyTime(elapsed, start)
            }
        }
    }

    // Credits only the seconds not yet credited for this session, serialized
    // across all instances.
    internal suspend fun creditStudyTime(elapsed: Int, start: Long) {
        studyTimeMutex.withLock {
            // Rebase the in-memory clock from the persisted watermark while
            // this session's snapshot is still current.
            if (prefs.getLong(KEY_STARTED, -1L) == start) {
                studyClock.markCredited(prefs.getInt(KEY_CREDITED_SECONDS, 0))
            }
            // Only a positive delta is recorded. The mark then moves to elapsed either way.
            val delta = studyClock.pending(elapsed)
            if (delta > 0) sessionRecorder.recordStudySeconds(delta)
            studyClock.markCredited(elapsed)
            // Persist the new watermark only while this session's snapshot
            // is still current.
            if (prefs.getLong(KEY_STARTED, -1L) == start) {
                prefs.edit()
                    .putInt(KEY_CREDITED_SECONDS, studyClock.creditedSeconds)
                    .apply()
            }
        }
    }

    internal val _uiState = MutableStateFlow(StudyUiState())
    val uiState: StateFlow<StudyUiState> = _uiState.asStateFlow()

    private var currentMode: StudyMode = StudyMode.CLASSIC
    private var currentLevel: String = "N5"

    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    private val answeredIndices = mutableSetOf<Int>()
    // Every init entry point draws a new value.
    internal var sessionId: String = UUID.randomUUID().toString()

    /** Grading pipeline; also owns the intervention store. */
    private val grader = GraderPipeline(app)
    private val interstitials = mutableMapOf<Int, InterventionCardData>()
    private val shownInterstitials = mutableSetOf<Int>()
    private val plannedNewIds = mutableSetOf<Long>()
    private val priorProgress = mutableMapOf<Long, GuestWordProgress?>()
    private val hiddenAtDisplay = mutableMapOf<Int, Boolean>()

    // Number of answers processed
    private var answeredCount = 0

    // Set once the session has been recorded, so the session is recorded only once.
    private var sessionRecorded = false   // guard: record the session once
    /* Continuous batch mode */
    private var canContinueBatches = false
    // Overwritten by the wordCount passed to initSession.
    private var batchWordCount: Int = 20
    /* IDs already served across continuation batches (avoid duplicates) */
    private val servedWordIds = mutableSetOf<Long>()

    private var testFormat: TestQuestionMix = TestQuestionMix.MIXED
    /** Grammar ids taken with the current id-based session. */
    private var pendingGrammarIds: List<Long> = emptyList()
    private var interventionShownAt: Long = 0L
    private var ratingWriteJob: Job? = null
    private var pendingContext: ReviewContext? = null
    // Pairs of a String and an answer index, tracked while their grading runs.
    private val gradingInFlight = mutableSetOf<Pair<String, Int>>()
    /** Fatigue check interval, in answers. */
    private val FATIGUE_CHECK_EVERY = 10

    companion object {
        /** Serializes study-time credit across all instances. */
        private val studyTimeMutex = Mutex()

        private val PRACTICE_MODES = setOf(StudyMode.TEST, StudyMode.FILL_BLANK, StudyMode.SENTENCE_PUZZLE)
        private val BACKFILL_MODES = setOf(
            StudyMode.CLASSIC, StudyMode.SIMPLE, StudyMode.SPELL, StudyMode.DICTATION,
        )
        private const val KEY_IDS = "pending_session_word_ids"
        private const val KEY_INDEX = "pending_session_index"
        private const val KEY_MODE = "pending_session_mode"
        private const val KEY_CORRECT = "pending_session_correct"
        private const val KEY_INCORRECT = "pending_session_incorrect"
        private const val KEY_ANSWERED = "pending_session_answered"
        private const val KEY_SAVED_AT = "pending_session_saved_at"
        private const val KEY_USER = "pending_session_user"

        private const val KEY_ANSWERED_IDS = "pending_session_answered_word_ids"
        private const val KEY_CURRENT_ID = "pending_session_current_word_id"
        private const val KEY_LEARNED = "pending_session_learned"
        private const val KEY_REVIEWED = "pending_session_reviewed"
        private const val KEY_STARTED = "pending_session_start"
        // Active seconds restored from a previous process.
        private const val KEY_ACTIVE_SECONDS = "pending_session_active_seconds"
        // Seconds already credited for this session; persisted so a lost
        // in-memory StudyClock cannot make the next credit re-count the
        // whole session.
        private const val KEY_CREDITED_SECONDS = "pending_session_credited_seconds"

        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        private const val PENDING_MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
        /**
         * Only CLASSIC and SIMPLE sessions are listed as resumable.
         */
        private val RESUMABLE_MODES = setOf(StudyMode.CLASSIC, StudyMode.SIMPLE)

        // Preference keys for session resume, cleared together.
        private const val PREF_PENDING_SESSION_WORD_IDS = "pending_session_word_ids"
        /**
         * pendingSummary reads this index only when the answered CSV key is absent.
         */
        private const val PREF_PENDING_SESSION_INDEX = "pending_session_index"
        private const val PREF_PENDING_SESSION_MODE = "pending_session_mode"
        private const val PREF_PENDING_SESSION_CORRECT = "pending_session_correct"
        private const val PREF_PENDING_SESSION_INCORRECT = "pending_session_incorrect"
        private const val PREF_PENDING_SESSION_ANSWERED = "pending_session_answered"
        private const val PREF_PENDING_SESSION_SAVED_AT = "pending_session_saved_at"
        private const val PREF_PENDING_SESSION_USER = "pending_session_user"
        private const val PREF_PENDING_SESSION_ANSWERED_WORD_IDS = "pending_session_answered_word_ids"
        private const val PREF_PENDING_SESSION_CURRENT_WORD_ID = "pending_session_current_word_id"
        private const val PREF_PENDING_SESSION_LEARNED = "pending_session_learned"
        private const val PREF_PENDING_SESSION_REVIEWED = "pending_session_reviewed"
        private const val PREF_PENDING_SESSION_START_MS = "pending_session_start"
        private const val PREF_PENDING_SESSION_ACTIVE_SECONDS = "pending_session_active_seconds"
        private const val PREF_PENDING_SESSION_CREDITED_SECONDS = "pending_session_credited_seconds"

        /**
         * Returns a summary of the saved session when it is in a resumable mode,
         * belongs to [currentUser] (or either owner is unknown) and is at most
         * seven days old; null otherwise.
         */
        fun pendingSummary(
            prefs: KeyValueStore,
            currentUser: String? = null,
        ): PendingSessionSummary? {
            // Word ids are stored as one comma-separated string and blank entries are dropped, so
            // "5,,7" gives two ids, while an empty or all-comma string gives none and returns
            // null.
            val idsCsv = prefs.getString(PREF_PENDING_SESSION_WORD_IDS, null)
            val ids = idsCsv?.split(",")?.filter { it.isNotBlank() }.orEmpty()
            if (ids.isEmpty()) return null
            // A missing mode key or a raw value that fromRawValue cannot map both end the check
            // with null.
            val modeName = prefs.getString(PREF_PENDING_SESSION_MODE, null) ?: return null
            val mode = StudyMode.fromRawValue(modeName) ?: return null
            // Only PRIMARY_LEARNING, REDO, NEW, INCORRECT and REVIEW get past this check, which is
            // the union of the practice and backfill sets.
            if (mode !in RESUMABLE_MODES) return null
            // Cross-account protection: a different user is signed in than
            // the one who left the session — do NOT surface their state.
            val storedUserId = prefs.getString(PREF_PENDING_SESSION_USER, null)
            // The owner check blocks a session only when both ids are known and differ, so a
            // session saved without a user id still shows for anyone.
            if (storedUserId != null && currentUser != null &&
                storedUserId != currentUser
            ) {
                return null
            }
            // A missing saved-at time reads as 0, which makes the age span the whole epoch and
            // fails the seven-day check below.
            val savedAt = prefs.getLong(PREF_PENDING_SESSION_SAVED_AT, 0L)
            // Discard sessions older than seven days.
            if (System.currentTimeMillis() - savedAt > 7L * 24L * 60L * 60L * 1000L) {
                return null
            }
            // Prefer the count from the answered CSV; fall back to the stored index.
            val answeredCsv = prefs.getString(PREF_PENDING_SESSION_ANSWERED, null)
            // The result is null only when the key is absent: "3,9" counts 2, and an empty string
            // counts 0 without falling back to the index.
            val answeredFromCsv = answeredCsv
                ?.split(",")
                ?.count { it.isNotBlank() }
            val answered = answeredFromCsv
                ?: prefs.getInt(PREF_PENDING_SESSION_INDEX, 0)
            // answered is not clamped to total, so the summary can report more answered than the
            // number of word ids.
            return PendingSessionSummary(
                answered = answered,
                total = ids.size,
                mode = mode,
                savedAtMs = savedAt,
            )
        }

        /** Clears all session-resume keys. */
        fun clearPendingSession(prefs: KeyValueStore) {
            // All removals go through one editor and one apply, so no subset of the resume keys is
            // left behind to make a partial session look valid.
            prefs
                .edit()
                .remove(PREF_PENDING_SESSION_WORD_IDS)
                .remove(PREF_PENDING_SESSION_INDEX)
                .remove(PREF_PENDING_SESSION_MODE)
                .remove(PREF_PENDING_SESSION_CORRECT)
                .remove(PREF_PENDING_SESSION_INCORRECT)
                .remove(PREF_PENDING_SESSION_ANSWERED)
                .remove(PREF_PENDING_SESSION_SAVED_AT)
                .remove(PREF_PENDING_SESSION_USER)
                .remove(PREF_PENDING_SESSION_ANSWERED_WORD_IDS)
                .remove(PREF_PENDING_SESSION_CURRENT_WORD_ID)
                .remove(PREF_PENDING_SESSION_LEARNED)
                .remove(PREF_PENDING_SESSION_REVIEWED)
                .remove(PREF_PENDING_SESSION_START_MS)
                .remove(PREF_PENDING_SESSION_ACTIVE_SECONDS)
                .remove(PREF_PENDING_SESSION_CREDITED_SECONDS)
                .apply()
        }

        /** Summary of a saved study session. */
        data class PendingSessionSummary(
            val answered: Int,
            val total: Int,
            val mode: StudyMode,
            val savedAtMs: Long,
        )
    }

    // Calls app.context.prefs("settings") again on every access rather than caching the result.
    private val prefs get() = app.context.prefs("settings")

    private val interventionStore: ErrorInterventionStore get() = grader.interventionStore

    /**
     * Set continuation capability explicitly and mirror it into the UI state.
     */
    private fun setCanContinueBatches(value: Boolean) {
        canContinueBatches = value
        // copy keeps every other UI field and changes only the continuation flag.
        _uiState.value = _uiState.value.copy(canContinueBatches = value)
    }

    // Endless mode setting.
    private val isEndlessMode: Boolean get() = prefs.getBoolean("endless_mode", false)

    // Starts a level-based session with continuation enabled. The per-session sets are cleared and
    // batchWordCount takes wordCount.
    fun initSession(level: String, mode: StudyMode, wordCount: Int = 20) {
        currentLevel = level
        currentMode = mode
        answeredIndices.clear()
        sessionId = UUID.randomUUID().toString()
        setCanContinueBatches(true)
        batchWordCount = wordCount
        servedWordIds.clear()

        // Test mode: record the level and wait for the questions
        if (mode == StudyMode.TEST) {
            // Replaces the whole UI state with a fresh one that carries only the level and the
            // loading flag. This drops fields from any earlier session while the test questions
            // are awaited.
            _uiState.value = StudyUiState(
                currentLevel = level,
                isLoading = true,
            )
            return
        }

        // Every mode other than TEST loads its words right away.
        loadWords(level, mode, wordCount)
    }

    /**
     * Prepare a scoped test over [wordIds]. Fixed length: continuation
     * batches are disabled.
     */
    fun prepareScopedTest(
        wordIds: List<Long>,
        level: String,
    ) {
        currentLevel = level
        currentMode = StudyMode.TEST
        answeredIndices.clear()
        sessionId = UUID.randomUUID().toString()
        setCanContinueBatches(false)
        // Duplicates are removed for the preset ids passed to the UI state.
        val ids = wordIds.distinct()
        _uiState.value =
            StudyUiState(
                currentLevel = level,
                isLoading = true,
                testWordCount = minOf(20, wordIds.size),
                testPresetWordIds = ids,
            )
    }

    /**
     * Start a session from specific word IDs.
     */
    fun initSessionWithWordIds(wordIds: List<Long>, mode: StudyMode = StudyMode.CLASSIC) {
        /* A planned session for these ids takes precedence over the plain id list. */
        if (mode == StudyMode.CLASSIC) {
            // A planned session for these ids comes first. Its grammar ids are taken here without
            // being kept, and the return skips the plain id-list path.
            SessionPlanner.takePlannedItems(wordIds)?.let {
                SessionPlanner.takeGrammarIds(wordIds)
                initSession(it)
                return
            }
        }
        // Id-based sessions always use N5 as their level, whatever the ids are.
        currentLevel = "N5"
        currentMode = mode
        answeredIndices.clear()
        sessionId = UUID.randomUUID().toString()
        setCanContinueBatches(false) // no continuation
        // The grammar ids taken from the planner wait here until consumeGrammarSegment clears
        // them.
        pendingGrammarIds = SessionPlanner.takeGrammarIds(wordIds)
        // Duplicate ids are removed before loading.
        loadWordIds(wordIds.distinct())
    }

    /** The grammar segment has finished; drop its pending ids. */
    fun consumeGrammarSegment() {
        // Clears both the private list and the UI state's copy, so the two do not disagree.
        pendingGrammarIds = emptyList()
        _uiState.value = _uiState.value.copy(
            pendingGrammarIds = emptyList(),
        )
    }

    // ---- merged from StudyViewModel.2.kt ----

    /**
     * 新编排入口：根据 [items] 决定复习词列表 + 插播卡 + grammar grants。
     * 目前等价于把 items 投影为 (words, interstitials, grammarIds)。
     */
    fun initSession(items: List<PlannedItem>) {
        // Falls back to N5 when the "jlpt_target" preference is absent or null.
        currentLevel = prefs.getString("jlpt_target", "N5") ?: "N5"
        currentMode = StudyMode.CLASSIC
        setCanContinueBatches(false)
        answeredIndices.clear()
        interstitials.clear()
        shownInterstitials.clear()
        plannedNewIds.clear()
        answeredCount = 0
        sessionId = UUID.randomUUID().toString()
        pendingGrammarIds = SessionPlanner.grammarIdsOf(items)

        // 复习词：去重 wordId；按 items 顺序保留首次出现顺序
        val wordIds = ArrayList<Long>()
        // pending interventions 累积到当前位置之前，正式显示在「下一个 word」index 处
        val pendingInterventions = ArrayList<PlannedItem.Intervention>()
        // Keys are indices into wordIds, not into details. Insertion order keeps the cards in plan
        // order.
        val interventionAt = LinkedHashMap<Int, MutableList<PlannedItem.Intervention>>()

        for (item in items) {
            when (item) {
                is PlannedItem.Review -> {
                    if (!wordIds.contains(item.wordId)) wordIds.add(item.wordId)
                }
                is PlannedItem.New -> {
                    // Only a first occurrence counts as new. For [Review 7, New 7], word 7 is
                    // queued once and is not added to plannedNewIds.
                    if (!wordIds.contains(item.wordId)) {
                        wordIds.add(item.wordId)
                        plannedNewIds += item.wordId
                    }
                }
                is PlannedItem.Intervention -> {
                    // 暂存；等下一个 word 物化在 wordIds 中后绑定位置
                    pendingInterventions += item
                }
                is PlannedItem.Grammar -> {
                    // 已记入 pendingGrammarIds
                }
            }
            // 一旦碰到下一个 word（Review/New），把累积的 pending interventions 落到该 word 之前
            if (item is PlannedItem.Review || item is PlannedItem.New) {
                if (pendingInterventions.isNotEmpty()) {
                    // A duplicate word appends nothing, so the cards bind to the most recently
                    // appended word. For [Review 3, Intervention A, Review 5], wordIds is [3, 5]
                    // and A binds at index 1. Interventions after the last word are never bound.
                    val nextIdx = wordIds.lastIndex
                    interventionAt.getOrPut(nextIdx) { ArrayList() }.addAll(pendingInterventions)
                    pendingInterventions.clear()
                }
            }
        }

        // An empty queue resets the state to not loading and starts no coroutine.
        if (wordIds.isEmpty()) {
            _uiState.value = StudyUiState(isLoading = false, currentLevel = currentLevel)
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            val details = wordRepo.getWordDetails(wordIds)
            // interventionAt 的 key 是「wordIds 中的 idx」；wordRepo 返回顺序可能被打乱 → 把 idx 转 wordId 再映射到 details 中的 idx
            val wordIdToDetailIdx = details.withIndex().associate { it.value.word.id to it.index }
            interventionAt.forEach { (wordIdsIdx, ivs) ->
                val targetWordId = wordIds.getOrNull(wordIdsIdx) ?: return@forEach
                val predDetailIdx = wordIdToDetailIdx[targetWordId] ?: return@forEach
                var current = predDetailIdx
                ivs.forEach { iv ->
                    // 同一位置多个插播时，依次递增避免冲突
                    while (current in interstitials && current < details.size) current++
                    if (current >= details.size) return@forEach
                    // The target comes from the loaded details first and is fetched singly
                    // otherwise. If neither finds it, the card is dropped.
                    val target = details.firstOrNull { it.word.id == iv.item.wordId }
                        ?: wordRepo.getWordDetail(iv.item.wordId)
                        ?: return@forEach
                    // A null confusableWordId yields a card with no confusable word.
                    val confusable = iv.item.confusableWordId?.let { wordRepo.getWordDetail(it) }
                    interstitials[current] = InterventionCardData(iv.item, target, confusable)
                }
            }
            // 加载既往答题进度
            loadPriorProgress(details)
            applyLoadedDetails(details)
            prepareEngineForQueue(details)
            // 检查有没有需要在第 0 个 word 之前插播的卡
            maybeShowInterstitial(0)
        }
    }

    /**
     * Only records the count; no session is started.
     */
    fun setTestWordCount(count: Int) {
        _uiState.value = _uiState.value.copy(testWordCount = count)
    }

    /**
     * 启动模拟测试会话。
     *  - [wordCount] 一轮题数
     *  - [format] 题型比例（default MIXED）
     *  - [presetWordIds] 预设 wordId 列表；非空时优先于 [StudyUiState.testPresetWordIds]
     *
     * presetWordIds 兜底：调用方未提供时回退到 [_uiState] 中的 testPresetWordIds。
     */
    fun startTest(
        wordCount: Int,
        format: TestQuestionMix = TestQuestionMix.MIXED,
        presetWordIds: List<Long>? = null,
    ) {
        testFormat = format
        // An explicit preset replaces the stored one, while null keeps the previous preset.
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            showTestConfig = false,
            testWordCount = wordCount,
            testPresetWordIds = presetWordIds ?: _uiState.value.testPresetWordIds,
        )
        batchWordCount = wordCount
        // An explicitly passed empty list stays empty, but an empty stored preset becomes null.
        val effectivePreset: List<Long>? =
            presetWordIds ?: _uiState.value.testPresetWordIds.takeIf { it.isNotEmpty() }
        // currentLevel stays N5 unless initSession has read the preference.
        loadWords(currentLevel, StudyMode.TEST, wordCount, presetWordIds = effectivePreset)
    }

    // ---- merged from StudyViewModel.3.kt ----

    /**
     * A non-null presetWordIds skips both the mode-based source and fillBatch, and it leaves
     * practiceShortageHint null.
     */
    private fun loadWords(level: String, mode: StudyMode, wordCount: Int, presetWordIds: List<Long>? = null) {
        // 每次开局重置待处理的语法 id
        pendingGrammarIds = emptyList()
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // 预设词模式直接按给定 id 取词，其余模式按模式选词源
            val randomWords = if (presetWordIds != null) {
                // Only the first wordCount returned words are kept; for example, 30 preset ids
                // with wordCount 20 yield 20 words.
                wordRepo.getWordsByIds(presetWordIds).take(wordCount)
            } else when {
                // This mode always asks for 200 words whatever wordCount is, and the result still
                // goes through fillBatch.
                mode == StudyMode.CHINESE_TRAP -> wordRepo.getChineseTrapWords(level, 200)
                // practice 模式优先取已学过的词，不足 wordCount 时用其他随机词补齐
                mode in PRACTICE_MODES -> {
                    val due = wordRepo.getStudiedWordsRandom(level, wordCount)
                    // With wordCount 20 and 12 studied words, 8 more are requested excluding those
                    // 12 ids; with 20 or more studied words no second query runs.
                    val pool = if (due.size >= wordCount) emptyList()
                               else wordRepo.getRandomWordsExcluding(level, due.map { it.id }, wordCount - due.size)
                    (due + pool).shuffled()
                }
                // 听力模式从 ListenQueue 取词
                mode == StudyMode.LISTEN -> {
                    val ids = ListenQueue.wordIds(level, wordCount, app.database)
                    wordRepo.getWordsByIds(ids)
                }
                // 其余模式从 WorkoutQueue 取到期词和新词
                else -> {
                    val workoutIds = WorkoutQueue.dueAndFreshIds(level, wordCount, app.database)
                    wordRepo.getWordsByIds(workoutIds)
                }
            }
            val freshIds = randomWords.map { it.id }
            // 非预设词时由 fillBatch 补足本批
            val resolvedWords = if (presetWordIds != null) freshIds
                                else fillBatch(freshIds, level, wordCount, mode)
            // fillBatch 是否在队列之外补了词
            val backfilled = resolvedWords.size > freshIds.size
            val loaded = wordRepo.getWordDetails(resolvedWords)
            // 将详情按 resolvedWords 的顺序排列
            val byId = loaded.associateBy { it.word.id }
            // Ids with no loaded detail are dropped, so details can be shorter than resolvedWords
            // while still following its order.
            val details = resolvedWords.mapNotNull { byId[it] }
            loadPriorProgress(details)

            _uiState.value = _uiState.value.copy(
                wordDetails = details,
                currentIndex = 0,
                correctCount = 0,
                incorrectCount = 0,
                isFlipped = false,
                isLoading = false,
                selectedOption = null,
                isAnswerRevealed = false,
                spellInput = "",
                lastGrade = null,
                lastFeedback = null,
                sessionStartTime = newSessionStart(),
                // 本局开始时刻
                wordDisplayStartTime = System.currentTimeMillis(),
                currentLevel = level,
                isSessionComplete = false,
                testSpellIndices = testSpellIndicesFor(mode, details.size),
                // 补词模式下提示词量不足
                wordShortageMessage = if (presetWordIds == null && mode in BACKFILL_MODES)
                    PracticeBackfill.shortageHint(freshIds.size, details.size, wordCount) else null,
            )
            // Runs after the new words are published so the gate sees the new batch.
            recomputeAnswerGate()
            // 载入首词的收藏状态
            if (details.isNotEmpty()) loadFavoriteState(details.first().word.id)
            pushStudyNotification()
            // This set is never cleared here, so it keeps growing across every load in the view
            // model's life.
            servedWordIds.addAll(details.map { it.word.id })
            // 记录本局中状态仍为 "new" 的词
            plannedNewIds.clear()
            for (detail in details) {
                val progress = wordRepo.getProgress(detail.word.id)
                // A word with no progress record counts as new, the same as one whose status is
                // "new".
                val status = progress?.status ?: "new"
                if (status == "new") {
                    plannedNewIds.add(detail.word.id)
                }
            }
            // Runs only after plannedNewIds has been rebuilt for this batch.
            prepareEngineForQueue(details)
            // 测验模式：为第一个单词生成选择题选项
            if (mode == StudyMode.TEST && details.isNotEmpty()) {
                loadTestOptions(details.first())
            }
            // 填空模式：为第一个单词生成填空选项
            if (mode == StudyMode.FILL_BLANK && details.isNotEmpty()) {
                loadTestOptions(details.first())
            }
        }
    }

    // ---- merged from StudyViewModel.4.kt ----

    // Starts a fresh session over the loaded words: progress counters and per-question
    // state are reset, the rest of the UI state is kept.
    private fun applyLoadedDetails(details: List<WordDetail>) {
        sessionRecorded = false
        _uiState.value = _uiState.value.copy(
            wordDetails = details,
            currentIndex = 0,
            correctCount = 0,
            incorrectCount = 0,
            isFlipped = false,
            isAnswerRevealed = false,
            selectedOption = null,
            isFavorite = false,
            spellInput = "",
            lastGrade = null,
            lastFeedback = null,
            sessionStartTime = newSessionStart(),
            wordDisplayStartTime = System.currentTimeMillis(),
            currentLevel = currentLevel,
            isSessionComplete = false,
            pendingGrammarIds = pendingGrammarIds,
            isLoading = false,
        )
        // Runs after the state copy, so the gate reads the reset fields.
        recomputeAnswerGate()
        // An empty list launches no favorite lookup, and favorite stays false from the copy.
        if (details.isNotEmpty()) {
            viewModelScope.launch {
                loadFavoriteState(details.first().word.id)
            }
        }
        pushStudyNotification()
    }

    // ---- merged from StudyViewModel.5.kt ----

    /**
     * 为队列准备 routed / suspected / spellIndices / zhToJa；
     * TEST 模式下首题为中译日时加载选项。失败时静默忽略。
     */
    private suspend fun prepareEngineForQueue(details: List<WordDetail>) {
        // Any exception is swallowed; a failure clears the routing fields so none from an earlier
        // queue are applied to these words.
        runCatching {
            val ids = details.map { it.word.id }
            // 只对 CLASSIC / SIMPLE 模式做可疑熟词检测
            val suspected = if (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE) {
                wordRepo.filterSuspectedKnown(ids)
            } else emptySet<Long>()
            // 每词路由到的题；只在 CLASSIC / SIMPLE 模式下路由
            val routed = mutableMapOf<Int, RoutedQuestion>()
            if (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE) {
                val goal = com.pelrefen.japanese.domain.model.LearningGoal.fromRaw(
                    prefs.getString("learning_goal", null)
                )
                // Runs before the active-dimension query below, so that query sees whatever this
                // call writes.
                com.pelrefen.japanese.service.MemoryUnitActivation.ensureReadingUnitsIfSameAsChinese(
                    app.database, ids, goal
                )
                // 每词已激活的维度
                val activeByContent = runCatching {
                    app.database.errorInterventionDao().activeDimensionsFor(ids)
                }.getOrDefault(emptyList()).groupBy({ it.contentId }, { MemoryDimension.fromRaw(it.dimension) })
                val dao = app.database.errorInterventionDao()
                details.forEachIndexed { i, d ->
                    if (d.word.id in suspected) return@forEachIndexed  // 可疑熟词跳过
                    // RECOGNITION is never routed; a word with no active entry gets no routed
                    // question.
                    val active = activeByContent[d.word.id]?.filterNotNull()?.filter { it != MemoryDimension.RECOGNITION }
                        ?: return@forEachIndexed
                    if (active.isEmpty()) return@forEachIndexed
                    // 每个已激活维度的近期记录
                    val recent = active.associateWith { dim ->
                        runCatching { dao.recentForDimension(d.word.id, dim.rawValue) }.getOrDefault(emptyList())
                    }
                    // Only the goal's dimensions that are active are ordered. A dimension is due
                    // per QuestionRouter.isDue on its recent rows; the timestamp is its latest
                    // answer, or null when it has none.
                    val ordered = QuestionRouter.pickOrder(
                        goal.dimensions.filter { it in active },
                        { dim -> isDueForDimension(recent, dim) },
                        { dim -> latestOccurredAt(recent, dim) },
                    )
                    // 取第一道能构建出的题；构不出则试下一个维度
                    for (dim in ordered) {
                        // The first dimension whose build returns non-null wins; if none does,
                        // index i stays absent from routed.
                        QuestionRouter.build(dim, goal, d, wordRepo)?.let {
                            // Keyed by queue position, not word id, so repeated words are routed
                            // separately.
                            routed[i] = it
                            return@forEachIndexed
                        }
                    }
                }
            }
            val spellIndices = testSpellIndicesFor(currentMode, details.size)
            // Example: six items with spellIndices {3} gives zhToJa {1, 5}.
            val zhToJa = if (currentMode == StudyMode.TEST) {
                // 奇数位且非拼写题：显中文答日文
                details.indices.filter { it % 2 == 1 && it !in spellIndices }.toSet()
            } else emptySet()
            _uiState.update { s ->
                s.copy(
                    routedQuestions = routed,
                    suspectedKnownIds = suspected,
                    ratingScaleTwo = ExperimentPrefs.ratingScaleTwo(prefs),
                    testZhToJa = zhToJa,
                    testSpellIndices = spellIndices,
                )
            }
            // Runs after the update, so the gate is computed from the new fields with
            // answerGateOpen first reset to false.
            recomputeAnswerGate()
            if (currentMode == StudyMode.TEST && details.isNotEmpty() && 0 in zhToJa) {
                loadTestOptions(details.first())
            }
        }.onFailure {
            _uiState.update { s ->
                s.copy(routedQuestions = emptyMap(), suspectedKnownIds = emptySet())
            }
            recomputeAnswerGate()
        }
    }

    // ---- merged from StudyViewModel.6.kt ----

    /**
     * Only TEST mode gets spelling indices; every other mode gets an empty set, so none of its
     * questions is a spelling question.
     */
    private fun testSpellIndicesFor(mode: StudyMode, queueSize: Int): Set<Int> {
        return if (mode == StudyMode.TEST) testFormat.spellingIndices(queueSize) else emptySet()
    }

    private fun maybeShowInterstitial(index: Int) {
        val card = interstitials[index] ?: return
        // add returns false for an index already shown, so revisiting a question never brings its
        // card back; an index with no card returned above.
        if (shownInterstitials.add(index)) {
            // 记录弹出时刻
            interventionShownAt = System.currentTimeMillis()
            // The card must be in state before recomputeAnswerGate runs, because the gate reads
            // activeIntervention from the snapshot.
            _uiState.update { it.copy(activeIntervention = card) }
            recomputeAnswerGate()
        }
    }

    // ==================== 错词判定盘点 ====================

    private suspend fun loadPriorProgress(group: List<WordDetail>) {
        // 清空上一轮的记录
        priorProgress.clear()
        // Cleared together with priorProgress so hidden-at-display snapshots, keyed by question
        // index, do not carry over from the previous round.
        hiddenAtDisplay.clear()
        group.forEach { detail ->
            val apiId = detail.word.id
            // A failed lookup is stored as null, the same as having no record, so one failure does
            // not stop the rest of the group from loading.
            val prior = runCatching { wordRepo.getProgress(apiId) }.getOrNull()
            priorProgress[apiId] = prior
        }
    }

    /**
     * 重算当前题答案是否隐藏，并写入 [StudyUiState.isAnswerHidden]。
     * 未作答时写入 [hiddenAtDisplay] 快照。
     */
    private fun recomputeAnswerGate() {
        val snapshot = _uiState.value
        val word = snapshot.currentWord
        val idx = snapshot.currentIndex
        val alreadyAnswered = idx in answeredIndices
        // With no current word, nothing is hidden. A routed question whose kind is not FLIP counts
        // as suspected; having no routed question does not.
        val hidden = if (word == null) false else RecallFirstGate.shouldHideAnswer(
            enabled = RecallFirstGate.isEnabled(prefs),
            isFlashcardMode = currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE,
            // 非 FLIP 题型或疑似已会时视为可疑
            hasRoutedQuestion = (snapshot.currentRouted?.let { it.kind != RoutedQuestionKind.FLIP } ?: false)
                || snapshot.isSuspectedKnownCurrent,
            // 当前是否有干预卡片
            isIntervention = snapshot.activeIntervention != null,
            alreadyAnswered = alreadyAnswered,
            prior = priorProgress[word.word.id],
        )
        // The snapshot is written only before the question is answered, so a recompute after
        // answering keeps what was hidden when it was shown.
        if (!alreadyAnswered) {
            hiddenAtDisplay[idx] = hidden
        }
        _uiState.update {
            it.copy(
                isAnswerHidden = hidden,
            )
        }
    }

    /**
     * 看答案：仅答案栏隐藏时揭示答案.
     */
    fun revealAnswer() {
        val snapshot = _uiState.value
        // If the answer is already visible, the method returns without updating state.
        if (!snapshot.isAnswerHidden) return
        _uiState.update { it.copy(isAnswerHidden = false) }
    }

    // ==================== 统计 ====================

    private fun tallySession(kind: SessionRecorder.DailyCountKind?) {
        _uiState.update { prev ->
            if (kind == SessionRecorder.DailyCountKind.LEARNED) {
                prev.copy(sessionLearned = prev.sessionLearned + 1)
            } else {
                prev.copy(sessionReviewed = prev.sessionReviewed + 1)
            }
        }
    }

    // ---- merged from StudyViewModel.7.kt ----

    fun finishIntervention(correctCount: Int, answers: List<String>) {
        // 取出当前辨析卡；没有卡时直接返回
        val intervention = _uiState.value.activeIntervention ?: return

        // 全部答对才算 allCorrect
        val outcome = InterventionPersistence.Outcome.fromCard(
            correctCount == answers.size,
            answers,
        )

        // A latency is measured only when a display time was recorded; otherwise it stays null in
        // the context.
        val latencyMs = if (interventionShownAt > 0L) activityClock.responseMilliseconds(interventionShownAt) else null
        // 清空辨析卡并重置当前题的显示时间
        _uiState.update {
            // State is cleared before any persistence work, so the card leaves the screen even if
            // saving later fails.
            it.copy(
                wordDisplayStartTime = System.currentTimeMillis(),
                activeIntervention = null,
            )
        }
        // Runs after the card is removed, so it sees state without the intervention.
        recomputeAnswerGate()
        // The coroutine uses the `intervention` captured before the state was cleared. For
        // example, 2 of 3 correct gives userChoice "2/3", allCorrect false, and the card's
        // errorType is recorded.
        viewModelScope.launch {
            // 落库 + 会话 tally
            val context = ReviewContext(
                questionType = ReviewQuestionType.INTERVENTION,
                sessionId = sessionId,
                latencyMs = latencyMs,
                userAnswer = "$correctCount/${answers.size}",
                correctAnswer = intervention.target.word.kanji ?: intervention.target.word.kana,
                verdict = outcome.verdict,
                promptRef = ErrorInterventionStore.promptRef(intervention.intervention.uuid),
                errorType = if (outcome.answered && !outcome.allCorrect) intervention.errorType else null,
                confusableWordId = intervention.intervention.confusableWordId,
            )
            // 落库失败只记日志，不崩屏
            try {
                // The session tally is updated only when `persist` returns a non-null result.
                InterventionPersistence.persist(intervention.target.word.id, outcome, context, wordRepo, sessionRecorder)
                    ?.let { tallySession(it) }
            } catch (t: Throwable) {
                AppLog.e("StudyViewModel", "辨析卡落库失败 word=${intervention.target.word.id}", t)
            }
            // 结案：作答过则 resolve，否则仅记为已读
            try {
                // This sits in its own try block, so a failed save does not stop the card from
                // being closed.
                if (outcome.answered) {
                    interventionStore.resolve(intervention.intervention.uuid, outcome.allCorrect)
                } else {
                    interventionStore.acknowledgeReading(intervention.intervention.uuid)
                }
            } catch (t: Throwable) {
                AppLog.e("StudyViewModel", "辨析卡结案失败 uuid=${intervention.intervention.uuid}", t)
            }
        }
    }

    /**
     * 直接加载指定 wordIds 列表，按传入顺序排列，查不到的词跳过。
     */
    private fun loadWordIds(wordIds: List<Long>) {
        viewModelScope.launch {
            // `isLoading` is published first so the UI can show progress while the batch query
            // runs.
            _uiState.value = _uiState.value.copy(isLoading = true)

            val allDetails = wordRepo.getWordDetails(wordIds)
            val detailsById = allDetails.associateBy { it.word.id }
            // Reorders by the requested ids and drops missing ones: ids [7,3,9] with 3 unknown
            // gives [7,9]; a repeated id yields the word twice.
            val wordDetails = wordIds.mapNotNull { detailsById[it] }

            // Receives the already ordered list before the new session state is published.
            loadPriorProgress(wordDetails)

            // 新会话：重置计数与本题状态
            _uiState.value = _uiState.value.copy(
                wordDetails = wordDetails,
                currentIndex = 0,
                correctCount = 0,
                incorrectCount = 0,
                isLoading = false,
                sessionStartTime = newSessionStart(),
                wordDisplayStartTime = System.currentTimeMillis(),
                currentLevel = currentLevel,
                isSessionComplete = false,
                pendingGrammarIds = pendingGrammarIds,
            )
            recomputeAnswerGate()

            // Favorite state is loaded only for the first word; an empty list skips this.
            wordDetails.firstOrNull()?.word?.id?.let { loadFavoriteState(it) }
        }
    }

    // 按对错映射为评分
    fun recordAnswer(correct: Boolean) {
        // Only two ratings are produced here: correct maps to FAMILIAR and wrong to AGAIN.
        recordRating(if (correct) ReviewRating.FAMILIAR else ReviewRating.AGAIN)
    }

    // ---- merged from StudyViewModel.8.kt ----

    fun recordRating(rating: ReviewRating) {
        val state = _uiState.value
        val currentWord = state.currentWord ?: return
        val wordId = currentWord.word.id
        if (!answeredIndices.add(state.currentIndex)) return
        val responseMs = activityClock.responseMilliseconds(
            state.wordDisplayStartTime,
        )
        // With no pending context, a default ReviewContext resolves the verdict from the rating
        // alone.
        val verdict = (pendingContext?.resolvedVerdict(rating)) ?: ReviewContext().resolvedVerdict(rating)
        val isCorrect = WordRepository.countsAsCorrect(verdict, rating.quality)
        // AGAIN shows forgot feedback only when the user self-rated a flashcard, meaning no
        // pending context in CLASSIC or SIMPLE mode.
        if (rating == ReviewRating.AGAIN && pendingContext == null &&
            (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE)) {
            val forgot = GradeResult(
                verdict = ReviewVerdict.WRONG,
                errorType = ErrorType.FORGOT,
                normalizedRating = ReviewRating.AGAIN,
                correctAnswer = currentWord.word.kanji ?: currentWord.word.kana,
            )
            _uiState.update { it.copy(missFeedback = ErrorFeedback.build(forgot, currentWord, "")) }
        }
        val isFlashcardSelfRating = pendingContext == null &&
                 (currentMode == StudyMode.CLASSIC || currentMode == StudyMode.SIMPLE)
        val wasHiddenAtDisplay = hiddenAtDisplay[state.currentIndex] == true
        // The fallback context stores an empty user answer and FORGOT for AGAIN, and null for both
        // otherwise; the correct answer prefers kanji and falls back to kana.
        val baseContext = pendingContext ?: ReviewContext(
            questionType = ReviewQuestionType.fromStudyMode(currentMode),
            sessionId = sessionId,
            latencyMs = responseMs,
            userAnswer = if (rating == ReviewRating.AGAIN) "" else null,
            correctAnswer = currentWord.word.kanji ?: currentWord.word.kana,
            errorType = if (rating == ReviewRating.AGAIN) ErrorType.FORGOT else null,
        )
        // The clock is asked again, and a null result clears the response time even on a pending
        // context.
        val context = (
            if (activityClock.responseMilliseconds(state.wordDisplayStartTime) == null) {
                baseContext.copy(latencyMs = null)
            } else {
                baseContext
            }
        ).withRatingExperiment()
        // Cleared so the next word cannot reuse this word's context.
        pendingContext = null
        answeredCount += 1
        _uiState.update {
            val correct = it.correctCount + if (isCorrect) 1 else 0
            val incorrect = it.incorrectCount + if (!isCorrect) 1 else 0
            val total = correct + incorrect
            // For example, 3 correct and 1 incorrect gives total 4 and accuracy 0.75.
            val acc = if (total > 0) correct.toDouble() / total else 0.0
            it.copy(correctCount = correct, incorrectCount = incorrect, accuracy = acc)
        }
        ratingWriteJob = viewModelScope.launch {
            // Practice modes record the answer separately instead of updating SRS progress.
            if (currentMode in PRACTICE_MODES) {
                // Read before the write so the recorder compares against the earlier state; a
                // failed read becomes null.
                val priorPractice = runCatching { wordRepo.getProgress(wordId) }.getOrNull()
                // The session is tallied only when the practice write reports true.
                if (wordRepo.recordPracticeAnswer(wordId, rating, context)) {
                    tallySession(sessionRecorder.recordAnswer(wordId, priorPractice))
                }
                responseMs?.let { wordRepo.updateAdaptiveData(wordId, it, isCorrect, currentMode.rawValue) }
                maybeCheckFatigue()
                sessionRecorder.recordRep(wordId)
                flushStudyTime()
                return@launch
            }
            // Read before updateProgress so RecallFirstGate and the recorder both see progress as
            // it was before this rating.
            val prior = runCatching { wordRepo.getProgress(wordId) }.getOrNull()
            // Only flashcard self-ratings get a hintUsed flag, based on review status and whether
            // the word was hidden at display.
            val writeContext = if (isFlashcardSelfRating) {
                context.copy(
                    hintUsed = RecallFirstGate.hintUsed(
                        RecallFirstGate.isReview(prior), wasHiddenAtDisplay,
                    ),
                )
            } else {
                context
            }
            wordRepo.updateProgress(wordId, rating, writeContext)
            responseMs?.let { wordRepo.updateAdaptiveData(wordId, it, isCorrect, currentMode.rawValue) }
            maybeCheckFatigue()
            tallySession(sessionRecorder.recordAnswer(wordId, prior))
            sessionRecorder.recordRep(wordId)
            flushStudyTime()
        }
    }

    // ---- merged from StudyViewModel.9.kt ----

    /**
     * Stamp the current rating-scale A/B arm onto a review context.
     * No-ops when no rating experiment is running, or when the context
     * already carries one.
     */
    private fun ReviewContext.withRatingExperiment(): ReviewContext {
        // A context that already has an experiment keeps it untouched.
        if (experimentId != null) return this
        // The pair's first value becomes experimentId and its second becomes ratingVariant; a null
        // pair leaves the context unchanged.
        val exp = ExperimentPrefs.ratingVariant(prefs) ?: return this
        return copy(experimentId = exp.first, variant = exp.second)
    }

    /**
     * Shared grading core: grades the answer asynchronously, surfaces the
     * result and feedback, records the rating, then runs the grader's
     * after-answer step.
     *
     * @param expected what counts as a correct answer ([ExpectedAnswer]).
     */
    private fun submitGraded(
        userAnswer: String,
        expected: ExpectedAnswer,
        questionType: ReviewQuestionType = ReviewQuestionType.fromStudyMode(currentMode),
        options: List<String>? = null,
        dimension: MemoryDimension? = null,
        /**
         * Override the engine-normalised rating before it is recorded + shown.
         */
        normalizedOverride: ((GradeResult) -> ReviewRating)? = null,
        /**
         * Optional post-grade hook to swap the result feedback. Return the
         * feedback unchanged to keep the default.
         */
        decorateFeedback: ((Feedback) -> Feedback)? = null,
    ) {
        val state = _uiState.value
        // With no card on screen there is nothing to grade.
        val word = state.currentWord ?: return
        if (state.currentIndex in answeredIndices) return

        val submissionSessionId = sessionId
        val submissionIndex = state.currentIndex
        val submissionKey = submissionSessionId to submissionIndex
        // add returns false when the key is already present. A second tap on card 3 of the same
        // session is ignored while the first is still being graded.
        if (!gradingInFlight.add(submissionKey)) return

        // Milliseconds between showing the card and submitting, measured before the coroutine
        // starts, so grading time is not counted.
        val responseTime = (System.currentTimeMillis() - state.wordDisplayStartTime).toInt()

        viewModelScope.launch {
            try {
                val graded = grader.grade(
                    userAnswer = userAnswer,
                    detail = word,
                    questionType = questionType,
                    expected = expected,
                    options = options,
                    latencyMs = responseTime,
                )

                // Drop the result if the session or visible card changed while grading.
                if (sessionId != submissionSessionId ||
                    _uiState.value.currentIndex != submissionIndex ||
                    _uiState.value.currentWord?.word?.id != word.word.id ||
                    submissionIndex in answeredIndices
                ) {
                    // The stale result is discarded, but finally still clears the in-flight key.
                    return@launch
                }

                val result = graded.result
                // An override replaces the engine's rating in both places it is used: the recorded
                // rating and the shown result.
                val normalizedRating = normalizedOverride?.invoke(result) ?: result.normalizedRating
                // Null feedback stays null; without a decorator the engine feedback is shown.
                val displayed = graded.feedback?.let { decorateFeedback?.invoke(it) ?: it }
                _uiState.update { it.copy(lastGrade = result, lastFeedback = displayed) }
                // The check above ensures sessionId still equals the session the answer was
                // submitted in.
                pendingContext = grader.context(
                    graded,
                    questionType,
                    sessionId,
                    responseTime,
                    dimension,
                )
                recordRating(normalizedRating)
                // Wait for the rating write before the after-answer step.
                ratingWriteJob?.join()
                // Runs only once the rating job held at this point, if any, has finished.
                grader.afterAnswer(word, graded)
            } finally {
                // Runs on success, stale drop or exception, so the same card can be submitted
                // again afterward.
                gradingInFlight.remove(submissionKey)
            }
        }
    }

    /**
     * Grade an answer for the current routed question using the question's
     * own kind, expected answer, options and option words.
     */
    fun submitRoutedAnswer(answer: String) {
        // Without a routed question the answer is ignored.
        val q = _uiState.value.currentRouted ?: return

        // Usage questions have their own submission path.
        if (q.kind == RoutedQuestionKind.USAGE_CHOICE) {
            submitUsageAnswer(q, answer)
            return
        }

        // An empty options list is passed on as null.
        submitGraded(
            userAnswer = answer,
            expected = q.expected,
            questionType = q.kind.questionType,
            options = q.options.takeIf { it.isNotEmpty() },
            dimension = q.dimension,
            normalizedOverride = if (q.kind == RoutedQuestionKind.SYNONYM_CHOICE && q.hasSynonymDistractor) {
                // With a synonym distractor shown, only a correct pick passes.
                { r ->
                    when (r.verdict) {
                        // Every other GradeResult is recorded as AGAIN, whatever the engine's
                        // rating was.
                        ReviewVerdict.CORRECT -> ReviewRating.EASY
                        else -> ReviewRating.AGAIN
                    }
                }
            } else {
                // Null keeps the engine's normalised rating.
                null
            },
            decorateFeedback = q.optionWords.takeIf { it.isNotEmpty() }?.let { meaningMap ->
                { base: Feedback ->
                    // The feedback is glossed with the question's option words, the current word
                    // and the word the user picked.
                    withRoutedChoices(q, meaningMap, answer, base)
                }
            },
        )
    }

    // ---- merged from StudyViewModel.10.kt ----

    /** 每答 [FATIGUE_CHECK_EVERY] 题，在经典/简单模式下评估一次疲劳，疲劳则减量。 */
    private suspend fun maybeCheckFatigue() {
        // Once the state reports fatigueApplied, no further assessment runs.
        if (_uiState.value.fatigueApplied) return
        if (answeredCount % FATIGUE_CHECK_EVERY != 0) return
        if (currentMode != StudyMode.CLASSIC && currentMode != StudyMode.SIMPLE) return
        // 疲劳评估失败则跳过。
        val verdict = runCatching {
            FatigueDetector.assess(app.database.errorInterventionDao())
        }.getOrNull()
        // A null from the failed call is not Tired, so it ends here as well.
        if (verdict !is FatigueDetector.Verdict.Tired) return
        applyFatigueReduction()
    }

    /** 使用题（语境辨别）：零 LLM，选项含"正确用法语境对象"。 */
    private fun submitUsageAnswer(q: RoutedQuestion, answer: String) {
        val s = _uiState.value
        val word = s.currentWord ?: return
        if (answeredIndices.contains(s.currentIndex)) return
        // Options are matched by exact ja text, and the first match wins. An answer matching no
        // option returns without touching state.
        val chosen = q.usageOptions.firstOrNull { it.ja == answer } ?: return
        val correctCtx = q.usageOptions.firstOrNull { it.isCorrect }?.ja.orEmpty()
        // Plain wall-clock difference narrowed to Int. For example, display at 1000 ms and answer
        // at 5200 ms gives 4200.
        val latency = (System.currentTimeMillis() - s.wordDisplayStartTime).toInt()
        val result = if (chosen.isCorrect)
            GradeResult(ReviewVerdict.CORRECT, null, ReviewRating.FAMILIAR, correctAnswer = correctCtx)
        else
            GradeResult(ReviewVerdict.WRONG, QuestionRouter.usageErrorType(chosen.errorKind), ReviewRating.AGAIN, correctAnswer = correctCtx)
        // Feedback exists only for wrong choices. tier3 is set only when the option's fix is
        // non-blank.
        val fb: Feedback? = if (chosen.isCorrect) null else Feedback(
            errorType = result.errorType,
            headline = "这句错在：${chosen.explanation.orEmpty()}",
            subline = chosen.fix?.takeIf { it.isNotBlank() }?.let { "应为：$it" },
            correctAnswer = correctCtx
        )
        _uiState.update {
            it.copy(
                lastGrade = result, lastFeedback = fb
            )
        }
        pendingContext = ReviewContext(
            questionType = ReviewQuestionType.TEST,
            sessionId = sessionId,
            latencyMs = latency,
            userAnswer = answer, correctAnswer = correctCtx, verdict = result.verdict,
            errorType = result.errorType,
            dimension = q.dimension
        )
        // pendingContext is assigned before the rating is recorded.
        recordRating(result.normalizedRating)
        viewModelScope.launch {
            // 先等 rating 写入结算，再交给 grader 做答题后处理。
            ratingWriteJob?.join()
            // The raw answer text travels with the result and feedback, with null in the third
            // slot.
            grader.afterAnswer(word, GraderPipeline.Outcome(result, fb, null, answer))
        }
    }

    /**
     * 构句题判定：对错由调用方给出；答错按搭配错误生成反馈。
     */
    fun submitSentencePuzzle(userSentence: String, correctSentence: String, correct: Boolean) {
        val s = _uiState.value
        val word = s.currentWord ?: return
        if (answeredIndices.contains(s.currentIndex)) return
        val latency = (System.currentTimeMillis() - s.wordDisplayStartTime).toInt()

        val result: GradeResult
        val fb: Feedback?
        if (correct) {
            result = GradeResult(ReviewVerdict.CORRECT, null, ReviewRating.FAMILIAR, correctAnswer = correctSentence)
            fb = null
        } else {
            // Every wrong puzzle is classed as COLLOCATION and rated AGAIN. ErrorFeedback builds
            // the message from the user's sentence.
            result = GradeResult(ReviewVerdict.WRONG, ErrorType.COLLOCATION, ReviewRating.AGAIN, correctAnswer = correctSentence)
            fb = ErrorFeedback.build(result, word, userAnswer = userSentence)
        }
        _uiState.update {
            it.copy(
                lastGrade = result, lastFeedback = fb
            )
        }
        pendingContext = ReviewContext(
            questionType = ReviewQuestionType.SENTENCE,
            sessionId = sessionId,
            latencyMs = latency,
            userAnswer = userSentence, correctAnswer = correctSentence,
            verdict = result.verdict, errorType = result.errorType
        )
        // Unlike the usage path, no grader.afterAnswer is launched here; only the rating is
        // recorded.
        recordRating(result.normalizedRating)
    }

    /**
     * 疑似已会词的自评：无法计时则撤下疑似标记重新计时；
     * 认识且 3 秒内作答则毕业并跳到下一词，否则回到常规作答。
     */
    fun answerSuspectedKnown(known: Boolean) {
        val s = _uiState.value
        val word = s.currentWord ?: return
        val latency = activityClock.responseMilliseconds(s.wordDisplayStartTime)
        // Without a usable timing, the word drops its suspected mark and the display clock
        // restarts, so the next answer is timed from now.
        if (latency == null) {
            _uiState.update {
                it.copy(
                    wordDisplayStartTime = System.currentTimeMillis(),
                    suspectedKnownIds = it.suspectedKnownIds - word.word.id
                )
            }
            recomputeAnswerGate()
            return
        }
        // add returns false when the index is already answered, which ignores repeated taps.
        if (!answeredIndices.add(s.currentIndex)) return
        // Graduation needs both known and latency below 3000 ms. For example, known at 2500
        // graduates, while known at 3000, or not known, falls through.
        val graduate = known && latency < 3000
        viewModelScope.launch {
            // Launched in both branches, with the graduate flag passed along.
            resolveSuspectedKnownAnswer(graduate, word, known, latency)
        }
        if (graduate) {
            nextWord()
        } else {
            // Removing the index reopens the question for a normal submit, with the answer shown
            // and a fresh start time.
            answeredIndices.remove(s.currentIndex)
            hiddenAtDisplay[s.currentIndex] = false
            _uiState.update {
                it.copy(
                    wordDisplayStartTime = System.currentTimeMillis(),
                    suspectedKnownIds = it.suspectedKnownIds - word.word.id,
                    isAnswerHidden = false
                )
            }
        }
    }

    // ---- merged from StudyViewModel.11.kt ----

    private fun applyFatigueReduction() {
        val state = _uiState.value
        // Planned new words still ahead of the current position; the later half of them is dropped.
        val unwrittenNewWords = state.wordDetails.mapIndexedNotNull { index, wd ->
            if (index > state.currentIndex && plannedNewIds.contains(wd.word.id)) index to wd else null
        }
        // In both early returns the flag is still set, while the word list is left unchanged.
        if (unwrittenNewWords.isEmpty()) {
            _uiState.update { it.copy(fatigueApplied = true) }
            return
        }
        // Integer division: one new word ahead gives 0, so nothing is dropped; five ahead gives 2,
        // and the last two go.
        val droppedCount = unwrittenNewWords.size / 2
        if (droppedCount == 0) {
            _uiState.update { it.copy(fatigueApplied = true) }
            return
        }
        val toDrop = unwrittenNewWords.takeLast(droppedCount).map { it.first }.toSet()
        val newWordDetails = state.wordDetails.filterIndexed { i, _ -> i !in toDrop }
        // Maps surviving old positions to packed new ones, e.g. five words with index 3 dropped
        // give {0→0, 1→1, 2→2, 4→3}; dropped positions have no key, so the mapNotNull calls below
        // also discard their routed questions and interstitials.
        val oldToNew = state.wordDetails.indices.filter { it !in toDrop }.mapIndexed { newIdx, oldIdx -> oldIdx to newIdx }.toMap()
        val newRouted = state.routedQuestions.mapNotNull { (oldIdx, rq) ->
            oldToNew[oldIdx]?.let { it to rq }
        }.toMap()
        // remap interstitials (真题干扰) keys to new indices, drop dropped words'
        val remappedInterstitials = interstitials.mapNotNull { (oldIdx, card) ->
            oldToNew[oldIdx]?.let { it to card }
        }.toMap()
        // Clearing first keeps old keys from surviving next to the remapped ones.
        interstitials.clear()
        interstitials.putAll(remappedInterstitials)
        _uiState.update {
            it.copy(
                wordDetails = newWordDetails,
                routedQuestions = newRouted,
                fatigueApplied = true,
            )
        }
        AppToast.show("今天状态似乎不太好。我们先把最重要的几个复习完，新词今天少一点。")
    }

    fun nextWord() {
        val state = _uiState.value
        val nextIndex = state.currentIndex + 1
        // Moving past the last word finishes the session without changing currentIndex.
        if (nextIndex >= state.wordDetails.size) {
            completeSession()
            return
        }
        val groupSize = state.groupSize
        // Classic mode pauses at every group boundary and shows the group complete dialog.
        if (currentMode == StudyMode.CLASSIC && !isEndlessMode && nextIndex > 0 && nextIndex % groupSize == 0 &&
            nextIndex < state.wordDetails.size
        ) {
            val groupStart = nextIndex - groupSize
            // This branch keeps answerJudgeLoading as it was and skips option loading, which only
            // the normal path below runs.
            _uiState.value = state.copy(
                currentIndex = nextIndex,
                isFlipped = false,
                isAnswerRevealed = false,
                testOptions = emptyList(),
                testOptionWords = emptyMap(),
                testOptionReadings = emptyMap(),
                selectedOption = null,
                spellInput = "",
                fillBlankInput = "",
                wordDisplayStartTime = System.currentTimeMillis(),
                listenPhase = ListenPhase.PREPARING,
                showGroupComplete = true,
                correctCount = state.correctCount,
                incorrectCount = state.incorrectCount,
                lastGrade = null,
                lastFeedback = null,
            )
            recomputeAnswerGate()
            maybeShowInterstitial(nextIndex)
            saveSessionState()
            pushStudyNotification()
            val nextW = state.wordDetails[nextIndex]
            viewModelScope.launch {
                loadFavoriteState(nextW.word.id)
            }
            return
        }
        _uiState.value = state.copy(
            currentIndex = nextIndex,
            isFlipped = false,
            isAnswerRevealed = false,
            testOptions = emptyList(),
            testOptionWords = emptyMap(),
            testOptionReadings = emptyMap(),
            selectedOption = null,
            spellInput = "",
            fillBlankInput = "",
            wordDisplayStartTime = System.currentTimeMillis(),
            listenPhase = ListenPhase.PREPARING,
            lastGrade = null,
            lastFeedback = null,
        )
        saveSessionState()
        val nextWord = state.wordDetails[nextIndex]
        pushStudyNotification()
        recomputeAnswerGate()
        // Looked up by the new index, which is why interstitial keys must follow wordDetails
        // positions.
        maybeShowInterstitial(nextIndex)
        viewModelScope.launch {
            loadFavoriteState(nextWord.word.id)
        }
        // In TEST mode, indices listed in testSpellIndices are spelling questions, so no option
        // list is fetched for them.
        val nextIsTestSpelling = currentMode == StudyMode.TEST && state.testSpellIndices.contains(nextIndex)
        // && binds tighter than ||, so this reads as (TEST and not spelling) or FILL_BLANK.
        if (currentMode == StudyMode.TEST && !nextIsTestSpelling || currentMode == StudyMode.FILL_BLANK) {
            viewModelScope.launch {
                loadTestOptions(nextWord)
            }
        }
    }

    /** Dismisses the miss feedback dialog. */
    fun dismissMissFeedback() {
        _uiState.update { it.copy(missFeedback = null) }
    }

    /** Dismisses the group complete dialog. */
    fun dismissGroupComplete() {
        _uiState.value = _uiState.value.copy(showGroupComplete = false)
    }

    /** Ends the session right away. */
    fun endSessionEarly() {
        // The notification is cleared before the session is closed.
        clearStudyNotification()
        completeSessionNow()
    }

    // ---- merged from StudyViewModel.12.kt ----

    // ══════════════════════════════════════════
    // 基础导航
    // ══════════════════════════════════════════

    fun flipCard() {
        _uiState.value = _uiState.value.copy(isFlipped = !_uiState.value.isFlipped)
    }

    /** 关闭成就页 */
    fun dismissAchievementOverlay() {
        _uiState.value = _uiState.value.copy(unlockedAchievement = null)
    }

    fun previousWord() {
        val s = _uiState.value
        // At index 0 or below nothing changes. From index 3 the user moves to 2.
        if (s.currentIndex <= 0) return
        val prevIndex = s.currentIndex - 1
        // Clears every per-word answer field so the earlier word starts unanswered and unflipped,
        // restarts its timer and sets the listen phase back to PREPARING.
        _uiState.value = s.copy(
            currentIndex = prevIndex,
            isFlipped = false,
            testOptions = emptyList(),
            testOptionWords = emptyMap(),
            testOptionReadings = emptyMap(),
            lastGrade = null,
            lastFeedback = null,
            selectedOption = null,
            isAnswerRevealed = false,
            spellInput = "",
            fillBlankInput = "",
            wordDisplayStartTime = System.currentTimeMillis(),
            listenPhase = ListenPhase.PREPARING,
        )
        recomputeAnswerGate()
        saveSessionState()
        // Taken from the snapshot read before the update, so the coroutine loads data for the word
        // at prevIndex even if the state changes while it runs.
        val prevDetail = s.wordDetails[prevIndex]
        viewModelScope.launch {
            loadFavoriteState(prevDetail.word.id)
            // Regenerate test options in TEST/FILL_BLANK mode
            if (currentMode == StudyMode.TEST || currentMode == StudyMode.FILL_BLANK) {
                loadTestOptions(prevDetail)
            }
        }
    }

    /** 加载指定单词的收藏状态 */
    private suspend fun loadFavoriteState(wordId: Long) {
        val progress = wordRepo.getProgress(wordId)
        // A word with no progress record counts as not favorite.
        val isFavorite = progress?.isFavorite == true
        _uiState.value = _uiState.value.copy(isFavorite = isFavorite)
    }

    /** 推送当前学习进度到通知栏，失败时忽略 */
    private fun pushStudyNotification() {
        val s = _uiState.value
        // With no words loaded or a finished session, no notification is shown. Any exception
        // thrown while showing it is swallowed by runCatching, and the word text falls back from
        // kanji to kana to an empty string.
        if (s.wordDetails.isEmpty() || s.isSessionComplete) return
        val currentDetail = s.wordDetails.getOrNull(s.currentIndex)
        val w = currentDetail?.word
        runCatching {
            app.notificationService.showStudyProgress(
                mode = currentMode.displayName,
                current = s.currentIndex,
                total = s.wordDetails.size,
                word = w?.kanji ?: w?.kana ?: "",
                startedAtMillis = s.sessionStartTime)
        }
    }

    // ══════════════════════════════════════════
    // Test Mode
    // ══════════════════════════════════════════

    fun selectTestOption(option: String) {
        val s = _uiState.value
        // Clicks after the answer is revealed, or on text not among the current options, are
        // ignored.
        if (s.isAnswerRevealed || option !in s.testOptions) return
        val detail = s.currentWord ?: return
        // If no option word has the current word's id, the options were built for another word, so
        // the click is dropped.
        if (s.testOptionWords.values.none { it.id == detail.word.id }) return // stale option click
        _uiState.value = s.copy(selectedOption = option)
        submitGraded(
            userAnswer = option,
            expected = if (s.isTestZhToJa) ExpectedAnswer.Kanji else ExpectedAnswer.Meaning,
            options = s.testOptions,
            normalizedOverride = { result ->
            // 按所选项与正确项修正判定结果
            val correct = if (s.isTestZhToJa) detail.word.kanji ?: detail.word.kana
                          else detail.word.primaryMeaning
            // An answer counts only if the grader accepts it and the chosen text equals the
            // expected one. Zh-to-ja compares kanji, or kana when kanji is null; otherwise it
            // compares primaryMeaning.
            if (result.isCorrect() && option == correct) result.normalizedRating else ReviewRating.AGAIN
        })
    }

    /**
     * Uses the same rule as the grading check above to give the expected option text, or null when
     * there is no current word.
     */
    fun testCorrectOption(): String? {
        val s = _uiState.value
        val detail = s.currentWord ?: return null
        val w = detail.word ?: return null
        return if (s.isTestZhToJa) w.kanji ?: w.kana else w.primaryMeaning
    }

    // ══════════════════════════════════════════
    // Spell Input
    // ══════════════════════════════════════════

    fun updateSpellInput(input: String) {
        _uiState.value = _uiState.value.copy(spellInput = input)
    }

    fun checkSpelling() {
        val s = _uiState.value
        // Input that is empty or only whitespace is not graded.
        if (s.currentWord == null || s.spellInput.isBlank()) return
        submitGraded(s.spellInput, ExpectedAnswer.Kana)
    }

    /** 测试拼写（SpellInput） */
    fun checkTestSpelling(allowEmpty: Boolean = false) {
        val s = _uiState.value
        if (s.currentWord == null || !s.isTestSpelling) return
        // With allowEmpty true, blank input still goes to grading.
        if (!allowEmpty && s.spellInput.isBlank()) return

        // 禁止汉字：输入包含汉字时提示，不提交、不清空
        if (SpellInputRule.containsKanji(s.spellInput)) {
            _uiState.update { it.copy(showSpellKanjiHint = true) }
            return
        }
        _uiState.update { it.copy(showSpellKanjiHint = false) }

        // Unlike checkSpelling, this passes questionType SPELL.
        submitGraded(s.spellInput, ExpectedAnswer.Kana, questionType = ReviewQuestionType.SPELL)
    }

    // ══════════════════════════════════════════
    // Fill Blank
    // ══════════════════════════════════════════

    fun updateFillBlankInput(input: String) {
        _uiState.value = _uiState.value.copy(fillBlankInput = input)
    }

    fun checkFillBlank(input: String = _uiState.value.fillBlankInput) {
        val s = _uiState.value
        if (s.currentWord == null || input.isBlank()) return
        _uiState.value = s.copy(fillBlankInput = input)
        submitGraded(input, ExpectedAnswer.Kanji)
    }

    // ══════════════════════════════════════════
    // Favorites
    // ══════════════════════════════════════════

    fun toggleFavorite() {
        val s = _uiState.value
        val detail = s.currentWord ?: return
        viewModelScope.launch {
            wordRepo.toggleFavorite(detail.word.id)
            // Flip the local favourite flag
            _uiState.value = _uiState.value.copy(
                isFavorite = !_uiState.value.isFavorite
            )
        }
    }

    // ══════════════════════════════════════════
    // Listen Mode Controls
    // ══════════════════════════════════════════

    fun setListenInterval(seconds: Int) {
        // Stores the seconds exactly as given, without any range check.
        _uiState.value = _uiState.value.copy(listenInterval = seconds)
    }

    fun setListenPhase(phase: ListenPhase) {
        _uiState.value = _uiState.value.copy(listenPhase = phase)
    }

    /** 听力模式是否处于自动循环播放状态 */
    fun setAutoPlaying(auto: Boolean) {
        _uiState.value = _uiState.value.copy(isAutoPlaying = auto)
    }

    // ---- merged from StudyViewModel.13.kt ----

    private fun clearStudyNotification() {
        // Any exception from clearing the notification is swallowed, so callers never fail because
        // of it.
        runCatching {
            app.notificationService.clearStudyProgress()
        }
    }

    private fun saveSessionState() {
        if (currentMode !in RESUMABLE_MODES) return
        val state = _uiState.value
        // An empty or completed session writes nothing and leaves any earlier snapshot untouched.
        if (state.wordDetails.isEmpty() || state.isSessionComplete) return
        // Defaults to -1 when no snapshot is stored, so the comparison below normally fails.
        val savedStart = prefs.getLong("pending_session_start", -1L)
        // When the stored session is this same session, keep the larger credited time.
        val savedCreditedSeconds = if (savedStart == state.sessionStartTime) {
            // For example, a stored value of 120 and a clock value of 90 save 120.
            maxOf(studyClock.creditedSeconds, prefs.getInt("pending_session_credited_seconds", 0))
        } else {
            studyClock.creditedSeconds
        }
        // All keys go into one editor batch committed with apply(). The current word id falls back
        // to 0 when there is no current word, and answered positions past the end of wordDetails
        // are skipped in the id list.
        prefs.edit()
            .putString(
                "pending_session_word_ids",
                state.wordDetails.joinToString(separator = ",") { it.word.id.toString() },
            )
            .putInt("pending_session_index", state.currentIndex)
            .putString("pending_session_mode", currentMode.rawValue)
            .putInt("pending_session_learned", state.sessionLearned)
            .putInt("pending_session_reviewed", state.sessionReviewed)
            .putLong("pending_session_start", state.sessionStartTime)
            .putInt(
                "pending_session_active_seconds",
                elapsedSeconds(state.sessionStartTime),
            )
            .putInt("pending_session_credited_seconds", savedCreditedSeconds)
            .putInt("pending_session_correct", state.correctCount)
            .putInt("pending_session_incorrect", state.incorrectCount)
            .putString(
                "pending_session_answered",
                answeredIndices.sorted().joinToString(","),
            )
            .putString(
                "pending_session_answered_word_ids",
                answeredIndices.sorted()
                    .mapNotNull { state.wordDetails.getOrNull(it)?.word?.id }
                    .joinToString(","),
            )
            .putLong("pending_session_current_word_id", state.currentWord?.word?.id ?: 0L)
            .putLong("pending_session_saved_at", System.currentTimeMillis())
            .putString("pending_session_user", currentUserKey())
            .apply()
    }

    fun clearSessionState() = Companion.clearPendingSession(prefs)

    /**
     * Returns "guest" when no user id is available.
     */
    private fun currentUserKey(): String = app.authService.currentUserId ?: "guest"

    // ---- merged from StudyViewModel.14.kt ----

    /**
     * Returns true once a summary and word IDs are present, but loading runs later in a coroutine,
     * so true does not mean any details were found. Missing or empty saved state clears the
     * pending session and returns false.
     */
    fun restoreSession(): Boolean {
        val summary = pendingSummary(prefs, currentUserKey()) ?: run {
            clearPendingSession(prefs)
            return false
        }
        val words = prefs
            .getString("pending_session_word_ids", null)
            ?.split(",")
            ?.mapNotNull { it.toLongOrNull() }
            .orEmpty()
        if (words.isEmpty()) {
            clearPendingSession(prefs)
            return false
        }

        currentLevel = "N5"
        currentMode = summary.mode
        answeredIndices.clear()
        sessionId = UUID.randomUUID().toString()
        setCanContinueBatches(false)

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // Duplicates are dropped before lookup, so details can be shorter than words and its
            // indices need not match stored positions.
            val details = wordRepo.getWordDetails(words.distinct())
            loadPriorProgress(details)
            if (details.isEmpty()) {
                clearPendingSession(prefs)
                _uiState.value = _uiState.value.copy(isLoading = false)
                return@launch
            }

            // Clamped so a stale index stays inside the loaded cards. details is non-empty here,
            // so lastIndex is at least 0.
            val savedIndex = prefs.getInt("pending_session_index", 0)
                .coerceIn(0, details.lastIndex)
            val stableAnsweredWordIds = prefs
                .getString("pending_session_answered_word_ids", null)
                ?.split(",")
                ?.mapNotNull { it.toLongOrNull() }
                ?.toSet()
            var restoredIndex = savedIndex
            if (stableAnsweredWordIds != null) {
                answeredIndices.addAll(details.indices.filter { details[it].word.id in stableAnsweredWordIds })
                val currentWordId = prefs.getLong("pending_session_current_word_id", 0L)
                // Tries the saved current word's position first, then the first unanswered card
                // whose ID is at or after the saved index in the stored list, then any unanswered
                // card, then the last card. Example: words [5,7,9], index 1, answered {5}, current
                // word not found: the first unanswered card with ID 7 or 9 is picked.
                restoredIndex = details.indexOfFirst { it.word.id == currentWordId }.takeIf { it >= 0 }
                    ?: details.indices.firstOrNull { details[it].word.id in words.drop(prefs.getInt("pending_session_index", 0).coerceAtLeast(0)).toSet() && it !in answeredIndices }
                    ?: details.indices.firstOrNull { it !in answeredIndices }
                    ?: details.lastIndex
            } else {
                // This format stores positions instead of word IDs. If it is absent, every
                // position before savedIndex counts as answered, so savedIndex 3 gives {0,1,2}.
                val legacyAnswered = prefs
                    .getString("pending_session_answered", null)
                    ?.split(",")
                    ?.mapNotNull { it.toIntOrNull() }
                    ?.filter { it in details.indices }
                    ?.toSet()
                    ?: (0 until savedIndex).toSet()
                answeredIndices.addAll(legacyAnswered)
            }
            // Moves forward to the first unanswered card at or after restoredIndex. If every later
            // card is answered, the index stays where it is.
            if (restoredIndex in answeredIndices) {
                restoredIndex = (restoredIndex until details.size).firstOrNull { it !in answeredIndices } ?: restoredIndex
            }
            val savedStart = prefs.getLong("pending_session_start", 0L)
            val now = newSessionStart()
            restoredActiveSeconds = prefs
                .getInt("pending_session_active_seconds", 0)
                .coerceAtLeast(0)
            resumedSegmentStart = now
            // Clamped to 0..restoredActiveSeconds, so credited time never exceeds the restored
            // active time.
            studyClock.markCredited(
                prefs
                    .getInt("pending_session_credited_seconds", 0)
                    .coerceIn(0, restoredActiveSeconds)
            )

            _uiState.value = _uiState.value.copy(
                wordDetails = details,
                currentIndex = restoredIndex,
                correctCount = prefs.getInt("pending_session_correct", 0),
                incorrectCount = prefs.getInt("pending_session_incorrect", 0),
                sessionLearned = prefs.getInt("pending_session_learned", 0),
                sessionReviewed = prefs.getInt("pending_session_reviewed", 0),
                isLoading = false,
                selectedOption = null,
                isSessionComplete = false,
                sessionStartTime = savedStart.takeIf { it > 0 } ?: now,
                wordDisplayStartTime = System.currentTimeMillis(),
                currentLevel = currentLevel
            )
            recomputeAnswerGate()
            // On every path restoredIndex lies within details.indices, so this lookup stays in
            // range.
            loadFavoriteState(details[restoredIndex].word.id)
            pushStudyNotification()
            plannedNewIds.clear()
            prepareEngineForQueue(details)
        }
        return true
    }

    override fun onCleared() {
        clearStudyNotification()
        super.onCleared()
    }

    /**
     * Completes the study session.
     * In endless mode, starts the next batch when more batches can follow and
     * nothing is loading; otherwise completes the session right away.
     */
    private fun completeSession() {
        // The loading check keeps a new batch from starting while cards are still being fetched.
        if (isEndlessMode && canContinueBatches && !_uiState.value.isLoading) {
            startNextBatch()
        } else {
            completeSessionNow()
        }
    }

    // ---- merged from StudyViewModel.15.kt ----

    /** 打开下一批：沿用当前模式和等级，重置会话状态并加载新一批词 */
    fun startNextBatch() {
        viewModelScope.launch {
            // 先进入加载态
            _uiState.value = _uiState.value.copy(isLoading = true)

            // Any failure while choosing ids yields an empty list, which ends the session below as
            // if nothing were left to practise.
            val ids: List<Long> = try {
                if (currentMode == StudyMode.CHINESE_TRAP) {
                    // 中陷阱不走调度队列，直接取中文陷阱词
                    wordRepo.getChineseTrapWords(currentLevel, 200)
                        .filter { it.id !in servedWordIds }   // 排除本次会话已发的词
                        .take(batchWordCount).map { it.id }
                } else {
                    // 其余模式：取到期词与新词，再用 fillBatch 补满本批
                    val fresh = WorkoutQueue.dueAndFreshIds(currentLevel, batchWordCount, app.database, exclude = servedWordIds.toSet())
                    // Asks for extra ids to cover ones served earlier: with a batch of 10 and 20
                    // already served, the limit is 30, served ids are dropped, and at most 10 are
                    // kept.
                    fillBatch(fresh, currentLevel, limit = batchWordCount + servedWordIds.size, mode = currentMode)
                        .filter { it !in servedWordIds }
                        .take(batchWordCount)
                }
            } catch (e: Throwable) { emptyList() }

            val details: List<WordDetail> = if (ids.isEmpty()) {
                emptyList()
            } else {
                try {
                    // 一次取回所有词详情
                    val raw = wordRepo.getWordDetails(ids)
                    // 按 ids 还原顺序
                    val map = raw.associateBy { it.word.id }
                    // Ids with no returned detail are dropped, so the batch can be shorter than
                    // ids.
                    ids.mapNotNull { map[it] }
                } catch (e: Throwable) {
                    emptyList()
                }
            }

            if (details.isEmpty()) {
                // 当日该等级可练的词都练过了：提示并结束会话
                _uiState.value = _uiState.value.copy(
                    isLoading = false
                )
                AppToast.show("这里能练的词今天都练过了，明天再来，或者换个等级")
                completeSessionNow()
                return@launch
            }

            recordSessionOnce()
            // Per-batch state is reset only once a non-empty batch exists, so the empty path
            // leaves it untouched.
            answeredIndices.clear(); answeredCount = 0
            interstitials.clear(); shownInterstitials.clear()
            sessionId = UUID.randomUUID().toString()
            studyClock.reset()   // 开新一批重置计时
            loadPriorProgress(details)   // 继承这些词的上次进度
            applyLoadedDetails(details)
            servedWordIds.addAll(details.map { it.word.id })
            // 计算本批全新词（没有进度或状态为 new）
            plannedNewIds.clear()
            for (d in details) {
                // A failed progress read counts the word as new.
                val prog = try { wordRepo.getProgress(d.word.id) } catch (e: Throwable) { null }
                if (prog == null || prog.status == "new") plannedNewIds.add(d.word.id)
            }
            prepareEngineForQueue(details)  // 批次队列交给引擎
            if (currentMode == StudyMode.TEST ||
                currentMode == StudyMode.FILL_BLANK
            ) {
                // details is non-empty here, so the first word always exists.
                loadTestOptions(details[0])
            }

        }
    }

    // ---- merged from StudyViewModel.16.kt ----

    /**
     * Credits the study time and ends the session in [sessionRecorder], at most once.
     * Failures are swallowed.
     */
    private suspend fun recordSessionOnce() {
        if (sessionRecorded) return
        // The flag is set before the work runs, so a failed write is not retried by a later call.
        sessionRecorded = true
        val state = _uiState.value
        // Duration and counts come from one state snapshot, so the credited time and the recorded
        // session agree.
        val durationSeconds = elapsedSeconds(state.sessionStartTime)
        runCatching {
            creditStudyTime(durationSeconds, state.sessionStartTime)
            sessionRecorder.endSession(
                currentMode,
                state.wordDetails.size,
                state.correctCount,
                state.incorrectCount,
                durationSeconds,
                studyClock.creditedSeconds,
                currentLevel,
            )
        }
    }

    /**
     * Passes [freshIds] through [PracticeBackfill] for modes in [BACKFILL_MODES];
     * other modes get them back unchanged.
     */
    private suspend fun fillBatch(freshIds: List<Long>, level: String, limit: Int, mode: StudyMode): List<Long> =
        if (mode in BACKFILL_MODES) PracticeBackfill.fill(freshIds, level, limit, app.database) else freshIds

    /** 會話完成時呼叫 */
    private fun completeSessionNow() {
        clearStudyNotification()
        clearSessionState()
        // The snapshot is taken before launching, so achievement counts and duration reflect the
        // moment completion was requested, not later state changes.
        val sessionState = _uiState.value
        val sessionSeconds = elapsedSeconds(sessionState.sessionStartTime)

        viewModelScope.launch {
            recordSessionOnce()
            val currentStreak = sessionRecorder.computeCurrentStreak()
            val totalMastered = wordRepo.getTotalMasteredCount()
            val todayStats = sessionRecorder.getTodayStats()
            val newAchievements =
                achievementService.checkAndGrantAchievements(
                    currentStreak = currentStreak,
                    totalMastered = totalMastered,
                    sessionCorrect = sessionState.correctCount,
                    sessionTotal = sessionState.correctCount + sessionState.incorrectCount,
                    isReviewSession = currentMode == StudyMode.REVIEW,
                    todayWordsLearned = todayStats?.wordsLearned ?: 0,
                    sessionMode = currentMode,
                )

            // Schedule review reminder
            val remaining = wordRepo.getReviewCount(currentLevel)
            val prefs = prefs
            val dailyTarget = prefs.getInt("daily_target", 20)
            val todayCount = (todayStats?.wordsLearned ?: 0) + (todayStats?.wordsReviewed ?: 0)
            // Cancel review reminder if daily target already met
            if (remaining > 0 && (dailyTarget <= 0 || todayCount < dailyTarget)) {
                app.notificationService.scheduleReviewReminder(remaining)
            } else {
                app.notificationService.cancelReviewReminder()
            }

            // Cancel streak protection reminder
            app.notificationService.cancelStreakProtectionReminder()

            // Only the first newly granted achievement is surfaced, even if several were unlocked.
            _uiState.update { state ->
                state.copy(
                    isSessionComplete = true,
                    unlockedAchievement = newAchievements.firstOrNull(),
                    durationSeconds = sessionSeconds,
                )
            }
        }
    }

    private suspend fun loadTestOptions(wordDetail: WordDetail) {
        val word = wordDetail.word
        // Fill-blank questions, and test questions whose index is in testZhToJa, show the
        // Japanese surface as options; all others show the primary meaning.
        val currentStateBefore = _uiState.value
        // `indexOf` relies on `WordDetail` equality; a result of -1 falls back to meaning options.
        val wordIndexStaticFilter = currentStateBefore.wordDetails.indexOf(wordDetail)
        val showZhForThisWord = currentMode == StudyMode.FILL_BLANK || currentMode == StudyMode.TEST &&
            wordIndexStaticFilter >= 0 &&
            currentStateBefore.testZhToJa.contains(wordIndexStaticFilter)
        // Three same-level distractors plus the word itself.
        val sameLevel = wordRepo.getRandomWords(word.jlptLevel, word.id, 3)
        // The target word is appended last, so when `associateBy` meets a duplicate key the last
        // entry wins and the key still maps to the correct word; duplicates also shrink the option
        // count.
        val pool = sameLevel + word
        val shuffledPool = pool
        val optionPairs =
            if (showZhForThisWord) {
                shuffledPool.associateBy { it.kanji ?: it.kana }
            } else {
                shuffledPool.associateBy { it.primaryMeaning }
            }
        // Shuffling the keys randomises where the correct answer appears.
        val options = optionPairs.keys.shuffled()
        val readingsMap =
            if (showZhForThisWord) {
                shuffledPool
                    .mapNotNull { w ->
                        val option = w.kanji ?: w.kana
                        // Only kanji options get a reading; a word without kanji shows its kana
                        // and needs none.
                        if (option == w.kana) null else option to w.kana
                    }.toMap()
            } else {
                emptyMap()
            }

        // Guard against out-of-order completion (rapid prev/next): only apply if the user
        // is still on this same question.
        _uiState.update { state ->
            if (state.currentIndex == currentStateBefore.currentIndex &&
                state.currentWord?.word?.id == word.id
            ) {
                state.copy(
                    testOptions = options,
                    testOptionWords = optionPairs,
                    testOptionReadings = readingsMap,
                )
            } else {
                state
            }
        }
    }

    // ---- merged from StudyViewModel.17.kt ----

    /**
     * True when the recent rows logged for [dimension] are due per
     * [QuestionRouter.isDue]; a dimension without rows is checked with an
     * empty list.
     */
    private fun isDueForDimension(
        recent: Map<com.pelrefen.japanese.domain.model.MemoryDimension, List<com.pelrefen.japanese.data.db.dao.ReviewLogDimensionRow>>,
        dimension: com.pelrefen.japanese.domain.model.MemoryDimension,
    ): Boolean {
        // A dimension missing from the map is passed to isDue as an empty list rather than
        // skipped.
        val latest = recent[dimension].orEmpty()
        return com.pelrefen.japanese.service.QuestionRouter.isDue(latest)
    }

    /**
     * Timestamp of the first recent row for the given dimension, parsed to
     * [java.time.OffsetDateTime]. Returns null when the dimension has no rows
     * or the timestamp cannot be parsed.
     */
    private fun latestOccurredAt(
        recent: Map<com.pelrefen.japanese.domain.model.MemoryDimension, List<com.pelrefen.japanese.data.db.dao.ReviewLogDimensionRow>>,
        dimension: com.pelrefen.japanese.domain.model.MemoryDimension,
    ): java.time.OffsetDateTime? = recent[dimension]
        .orEmpty()
        .firstOrNull()
        ?.occurredAt
        ?.let { runCatching { java.time.OffsetDateTime.parse(it) }.getOrNull() }

    // Attaches the option words, the current word's id and the chosen word's id
    // to the feedback of a routed question.
    private fun withRoutedChoices(
        q: com.pelrefen.japanese.service.RoutedQuestion,
        words: Map<String, com.pelrefen.japanese.data.db.entity.Word>,
        correctVocabularyText: String,
        fb: Feedback,
    ): Feedback {
        // Reading _uiState throws if it has not been assigned yet; with no current word the id
        // falls back to -1L, which no stored word id matches.
        val correctId = _uiState.value.currentWord?.word?.id ?: -1L
        // Options with no entry in words are dropped, so the choice list keeps the option order
        // but can be shorter than q.options.
        val choiceWords = q.options.mapNotNull { words[it] }
        // The lookup by correctVocabularyText yields a null id when that text has no entry in
        // words.
        return fb.withChoices(choiceWords, correctId, words[correctVocabularyText]?.id)
    }

    /** A correct grade counts as [ReviewRating.VAGUE]; otherwise the normalized rating is used. */
    private fun normalizeRating(r: GradeResult): ReviewRating =
        if (r.isCorrect()) ReviewRating.VAGUE else r.normalizedRating

    // Attaches the test option words, the detail's word id and the chosen
    // option's word id to the feedback of a test option tap.
    private fun withTestOptionChoices(
        state: StudyUiState,
        detail: WordDetail,
        option: String,
        feedback: Feedback,
    ): Feedback {
        // Test options missing from testOptionWords are dropped while the remaining ones keep
        // their order.
        val choiceWords = state.testOptions.mapNotNull { state.testOptionWords[it] }
        // The tapped option's id is null when the option text has no entry in testOptionWords.
        return feedback.withChoices(choiceWords, detail.word.id, state.testOptionWords[option]?.id)
    }

    /**
     * The id is rendered in decimal, so word id 42 becomes "42".
     */
    private fun wordIdText(detail: WordDetail): CharSequence = detail.word.id.toString()
}
