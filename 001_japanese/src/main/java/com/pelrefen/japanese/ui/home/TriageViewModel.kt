/*
 * Runs a quick pass over every card whose next review time has passed: it loads them from the
 * database, ranks and caps them, then moves through them one at a time. Each answer updates the
 * screen state at once and persists in a coroutine. Remembering a card pushes its next review out
 * by 3 to 7 days. Forgetting it adds the word id to a priority list in preferences. Either way,
 * one review log row is written under the shared session id.
 */
package com.pelrefen.japanese.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewSurface
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.service.RecoveryCandidate
import com.pelrefen.japanese.service.RecoveryPlanner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 分诊刷卡：载入已到期的卡片（最多 MAX_CARDS 张，按 RecoveryPlanner 排序）；
 * 记得 → 把下次复习推到 3~7 天后，忘了 → 登记为当日优先卡。
 *
 * 每次作答写一条 review_logs（review_surface = "triage"）。
 */
class TriageViewModel : ViewModel() {
    companion object {
        /**
         * The priority list is stored as comma-joined word ids, and KEY_PRIORITY_DATE holds the
         * ISO date of the most recent registration.
         */
        const val KEY_PRIORITY_IDS = "triage_priority_ids"
        const val KEY_PRIORITY_DATE = "triage_priority_date"
        const val MAX_CARDS = 100
        const val RESCHEDULE_MIN_DAYS = 3
        const val RESCHEDULE_MAX_DAYS = 7
        /**
         * This is used when no retrievability is known, and it yields rescheduleDays(0.5) =
         * round(3 + 2) = 5 days. For comparison, r = 0.3 gives round(4.2) = 4 days.
         */
        const val DEFAULT_R = 0.5

        /** 3 + clamp(r, 0, 1) * 4，四舍五入后钳到 [3,7]。 */
        fun rescheduleDays(r: Double): Int =
            (3 + r.coerceIn(0.0, 1.0) * 4).roundToInt().coerceIn(3, 7)

        /**
         * nowIso is formatted with this and compared to nextReviewAt as a string, which orders
         * correctly only when the stored values use the same layout.
         */
        private val FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    }

    private val app = AppContainer.instance
    private val db = app.database
    private val prefs = app.prefs("settings")
    /**
     * There is one id per ViewModel instance, so every log written during this pass shares it.
     */
    private val sessionId = UUID.randomUUID().toString()

    private val _ui = MutableStateFlow(TriageUiState())
    val ui: StateFlow<TriageUiState> = _ui.asStateFlow()

    /** 载入时各卡的可提取度，用于决定重排期天数。 */
    private val retrievability = HashMap<Long, Double>()

    /** 当前卡片出现的时刻，用于计算作答耗时。 */
    private var shownAt = System.currentTimeMillis()

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            val today = LocalDate.now()
            val nowIso = LocalDateTime.now().format(FORMATTER)
            val level = prefs.getString("jlpt_target", "N5")
            // Any exception while loading collapses to an empty list, which shows as an already
            // finished pass rather than an error.
            val loaded = runCatching {
                val progressList = db.progressDao().getAllProgress()
                // Cards with a null nextReviewAt are never treated as due.
                val due = progressList.filter { p -> p.nextReviewAt.let { it != null && it <= nowIso } }
                val wordsById = db.wordDao().getWordsByIds(due.map { it.wordId }).associateBy { it.id }
                val candidates = due.mapNotNull { p ->
                    val word = wordsById[p.wordId] ?: return@mapNotNull null
                    val comprehension = word.kanji ?: word.kana
                    RecoveryCandidate.from(p, word.jlptLevel, comprehension.length)
                }
                // Ranking happens before the cap, so the 100 cards kept are the highest-priority
                // ones.
                val sorted = RecoveryPlanner.prioritize(candidates, level, today).take(MAX_CARDS)
                sorted.forEach { c ->
                    retrievability[c.wordId] = RecoveryPlanner.retrievability(c, today) ?: DEFAULT_R
                }
                // Mapping back through wordsById keeps the ranked order for the screen.
                // Retrievability is cached only for the kept cards.
                sorted.mapNotNull { wordsById[it.wordId] }
            }.getOrDefault(emptyList())
            // The timer restarts only once the cards are shown, so load time is not counted in the
            // first card's latency.
            shownAt = System.currentTimeMillis()
            _ui.value = TriageUiState(loading = false, queue = loaded, finished = loaded.isEmpty())
        }
    }

    fun reveal() = _ui.update { it.copy(revealed = true) }

    fun forgot() = answer(false)

    fun remembered() = answer(true)

    private fun answer(remembered: Boolean) {
        val state = _ui.value
        val word = state.current ?: return
        // Latency and the revealed flag are captured before the state advances, so the log
        // describes the card just answered.
        val latency = (System.currentTimeMillis() - shownAt).toInt()
        val revealed = state.revealed
        // Persistence runs without being awaited and its failures are swallowed. The screen
        // advances whether or not the writes succeed.
        viewModelScope.launch {
            runCatching {
                writeLog(word.id, remembered, latency, revealed)
            }
            runCatching {
                when {
                    // This branch runs after writeLog, so the progress snapshot in the log is
                    // read before the reschedule call.
                    !remembered -> markPriority(word.id)
                    else -> reschedule(word.id)
                }
            }
        }
        // For example, with total 3, answering the card at index 2 sets index 3 and marks the pass
        // finished.
        val nextIndex = state.index + 1
        shownAt = System.currentTimeMillis()
        _ui.value = state.copy(
            index = nextIndex,
            revealed = false,
            forgotCount = state.forgotCount + if (remembered) 0 else 1,
            rememberedCount = state.rememberedCount + if (remembered) 1 else 0,
            finished = nextIndex >= state.total,
        )
    }

    /** 忘了：登记为"分诊优先卡"，并记下登记日期。 */
    private fun markPriority(wordId: Long) {
        // An empty stored value splits into one blank entry, which the filter removes. An id
        // already present is not added again.
        val raw = prefs.getString(KEY_PRIORITY_IDS, "") ?: ""
        val ids = raw.split(",").filter { it.isNotBlank() }.toMutableList()
        val wid = wordId.toString()
        if (wid !in ids) ids.add(wid)
        prefs.edit()
            .putString(KEY_PRIORITY_IDS, ids.joinToString(","))
            .putString(KEY_PRIORITY_DATE, LocalDate.now().toString())
            .apply()
    }

    /** 记得：只改下次复习时间，按可提取度推迟 3~7 天。 */
    private suspend fun reschedule(wordId: Long) {
        // Only the next review time changes. Stability, difficulty and status are left as they
        // were.
        val r = retrievability[wordId] ?: DEFAULT_R
        val days = rescheduleDays(r)
        val next = LocalDateTime.now().plusDays(days.toLong()).format(FORMATTER)
        app.metricsStore.setNextReviewOnly(wordId, next)
    }

    /** 写一条 review_logs；该词还没有 recognition 记忆单元时先建一个。 */
    private suspend fun writeLog(wordId: Long, remembered: Boolean, latencyMs: Int, revealed: Boolean) {
        val logDao = db.reviewLogDao()
        // The unit is looked up again after insert and the stored id is preferred, falling back to
        // the freshly generated one.
        val unitId = logDao.unitId(wordId, "recognition") ?: run {
            val unit = MemoryUnit(
                id = UUID.randomUUID().toString(),
                contentId = wordId,
                createdAt = java.time.OffsetDateTime.now().toString(),
            )
            logDao.insertUnit(unit)
            logDao.unitId(wordId, "recognition") ?: unit.id
        }
        val progress = db.progressDao().getProgress(wordId)
        // The same snapshot is used for both stateBefore and stateAfter.
        val stateJson = stateJson(progress?.stability, progress?.difficulty, progress?.status ?: "new", progress?.nextReviewAt)
        val rating = if (remembered) ReviewRating.FAMILIAR else ReviewRating.AGAIN
        val log = ReviewLogEntry(
            uuid = UUID.randomUUID().toString(),
            userId = app.authService.currentUserId,
            deviceId = app.authService.deviceIdentifier,
            platform = app.context.platformName,
            clientSeq = nextSeq(),
            memoryUnitId = unitId,
            contentId = wordId,
            dimension = "recognition",
            sessionId = sessionId,
            clientOccurredAt = java.time.OffsetDateTime.now().toString(),
            questionType = ReviewQuestionType.TRIAGE.rawValue,
            promptRef = null,
            userAnswer = if (remembered) "remembered" else "forgot",
            correctAnswer = null,
            verdict = ReviewVerdict.TRIAGE.rawValue,
            rawRating = rating.quality,
            normalizedRating = FSRSGrade.from(rating).value,
            surface = ReviewSurface.TRIAGE.rawValue,
            latencyMs = latencyMs,
            // Revealing the card before answering counts as a hint.
            hintUsed = revealed,
            stateBefore = stateJson,
            stateAfter = stateJson,
            appVersion = app.context.appVersionName,
            schedulerVersion = "triage",
            gradingVersion = ReviewLogEntry.GRADING_VERSION,
            // Triage only sorts cards; it is not a scheduled review.
            schedulerApplied = false,
        )
        logDao.insert(log)
    }

    private fun nextSeq(): Long {
        // The counter is kept in preferences and increases by one for each log.
        val next = prefs.getLong("review_log_client_seq", 0L) + 1L
        prefs.edit().putLong("review_log_client_seq", next).apply()
        return next
    }

    private fun stateJson(stability: Double?, difficulty: Double?, status: String, dueAt: String?): String {
        // For example, status "review" with stability 2.5 and no difficulty or due date yields
        // {"status":"review","algorithm":"triage","stability":2.5}.
        val parts = mutableListOf("\"status\":\"$status\"", "\"algorithm\":\"triage\"")
        stability?.let { parts += "\"stability\":$it" }
        difficulty?.let { parts += "\"difficulty\":$it" }
        dueAt?.let { parts += "\"due_at\":\"$it\"" }
        return "{${parts.joinToString(",")}}"
    }
}
