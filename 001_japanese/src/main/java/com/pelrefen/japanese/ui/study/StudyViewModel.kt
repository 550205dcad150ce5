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
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.TestQuestionMix
import com.pelrefen.japanese.service.ErrorInterventionStore
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.SessionPlanner
import com.pelrefen.japanese.service.StudyActivityClock
import com.pelrefen.japanese.service.StudyClock
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

    private val _uiState = MutableStateFlow(StudyUiState())
    val uiState: StateFlow<StudyUiState> = _uiState.asStateFlow()

    private var currentMode: StudyMode = StudyMode.CLASSIC
    private var currentLevel: String = "N5"

    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    private val answeredIndices = mutableSetOf<Int>()
    // Every init entry point draws a new value.
    private var sessionId: String = UUID.randomUUID().toString()

    /** Grading pipeline; also owns the intervention store. */
    private val grader = GraderPipeline(app)
    private val interstitials = mutableMapOf<Int, InterventionCardData>()
    private val shownInterstitials = mutableSetOf<Int>()
    private val plannedNewIds = mutableSetOf<Long>()
    private val priorProgress = mutableMapOf<Long, GuestWordProgress>()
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
                level = level,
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
                level = level,
                isLoading = true,
                testTargetCount = minOf(20, wordIds.size),
                presetGrammarWordIds = ids,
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
}
