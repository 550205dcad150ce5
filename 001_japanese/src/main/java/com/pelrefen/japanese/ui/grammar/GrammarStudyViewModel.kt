/*
 * Runs one grammar study session over a single immutable GrammarStudyUi held in a StateFlow. Every
 * action reads a snapshot, checks guards such as phase, picked or busy, and then writes a copy.
 * Loading chooses a card source and, for non-local sources, checks exam readiness first. It then
 * fetches a card queue and can attach lessons that take over the screen before their cards.
 * Answering happens either by picking a choice or by flipping and rating; both paths end in
 * advance, which moves the index, flushes study time and may open the next lesson batch. The
 * internal suspend variants do the same work inline, without launching a coroutine.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.DefaultExamLinker
import com.pelrefen.japanese.data.exam.ExamLinker
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarAnswerEvaluation
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.data.exam.GrammarRating
import com.pelrefen.japanese.data.exam.GrammarRepository
import com.pelrefen.japanese.data.exam.GrammarSource
import com.pelrefen.japanese.data.exam.GrammarSourceProvider
import com.pelrefen.japanese.data.exam.LocalGrammarSource
import com.pelrefen.japanese.data.exam.examLog
import com.pelrefen.japanese.data.exam.toExamState
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.service.Experiments
import com.pelrefen.japanese.service.PracticeSessionClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The sessionClock default is null when AppContainer is not initialized, which turns every
 * study-time call below into a no-op.
 */
class GrammarStudyViewModel(
    mode: String,
    level: String?,
    private val limit: Int = 12,
    private val grammarIds: List<Long> = emptyList(),
    private val source: GrammarSource? = null,
    private val linker: ExamLinker = DefaultExamLinker,
    lessonsEnabled: Boolean? = null,
    private val lessonOnly: Boolean = false,
    title: String? = null,
    private val sessionClock: PracticeSessionClock? = if (AppContainer.isInitialized) PracticeSessionClock(AppContainer.instance.sessionRecorder) else null,
) : ViewModel() {
    /**
     * planned is true only when ids are given and title is null. For example, ids [5, 9] with no
     * title come from today's plan, and the same ids with a title do not.
     */
    private val _ui = MutableStateFlow(GrammarStudyUi(mode, level, planned = grammarIds.isNotEmpty() && title == null, lessonOnly = lessonOnly, customTitle = title))
    val ui: StateFlow<GrammarStudyUi> = _ui.asStateFlow()
    /**
     * An explicit argument wins. Otherwise the setting is read from the "settings" store, and it
     * falls back to true when no container exists.
     */
    private val lessonsEnabled: Boolean = lessonsEnabled ?: if (AppContainer.isInitialized) {
        lessonFirstEnabled(AppContainer.instance.prefs("settings"))
    } else true

    /**
     * This is replaced in loadNow, so rate calls always go to the source the cards were loaded
     * from.
     */
    private var active: GrammarSource = GrammarRepository
    private var lessonsById: Map<Int, GrammarLesson> = emptyMap()
    /**
     * This keeps each lesson to one appearance per load. loadNow clears it.
     */
    private val lessonsShown = HashSet<Int>()
    private var loaded = false
    private var loadingRequest = false

    companion object {
        const val LESSON_BATCH_SIZE = 3
        const val KEY_LESSON_FIRST = "grammar_lesson_first"

        /**
         * Both conditions must hold. The boolean must be true (default true) and the experiment
         * string must not be "direct". For example, true with "direct" gives false.
         */
        internal fun lessonFirstEnabled(prefs: KeyValueStore): Boolean =
            prefs.getBoolean(KEY_LESSON_FIRST, true) &&
                prefs.getString(Experiments.prefKey(KEY_LESSON_FIRST), null) != "direct"
    }

    /**
     * This launches on the container's applicationScope when one exists and otherwise on
     * viewModelScope. It does nothing without a clock.
     */
    fun flushStudyTime() {
        val clock = sessionClock ?: return
        if (AppContainer.isInitialized) {
            AppContainer.instance.applicationScope.launch { clock.flush() }
        } else {
            viewModelScope.launch { clock.flush() }
        }
    }

    fun load() {
        // This check avoids launching extra coroutines. loadNow repeats it because it can also be
        // called directly.
        if (loaded || loadingRequest) return
        viewModelScope.launch { loadNow() }
    }

    internal suspend fun loadNow() {
        if (loaded || loadingRequest) return
        loadingRequest = true
        try {
            _ui.update { it.copy(phase = StudyPhase.LOADING) }
            val src = source ?: GrammarSourceProvider.default()
            active = src
            if (src !is LocalGrammarSource) {
                // A non-null state means the exam data is not ready. Loading stops with loaded
                // still false, so a later load can retry.
                linker.ensure()?.let { state ->
                    _ui.update { it.copy(gate = state) }
                    return
                }
            }
            _ui.update { it.copy(gate = ExamLoadState.Ready) }
            val snapshot = _ui.value
            // Explicit ids are used only with a local source. Review raises the limit to at least
            // 30, so a limit of 12 becomes 30.
            var cards = when {
                grammarIds.isNotEmpty() && src is LocalGrammarSource -> src.cards(grammarIds)
                snapshot.isReview -> src.srsReview(snapshot.level, limit.coerceAtLeast(30))
                else -> src.srsQueue(snapshot.level, limit)
            }
            // Lesson state is reset so that a reload never reuses lessons from an earlier queue.
            lessonsShown.clear(); lessonsById = emptyMap()
            if (src is LocalGrammarSource) {
                if (lessonOnly) {
                    // In lesson-only mode lessons are requested for every card, whatever its
                    // progress. A failure just leaves no lessons.
                    lessonsById = runCatching {
                        src.lessons(cards.map { it.grammarId.toLong() })
                    }.getOrDefault(emptyMap())
                } else if (lessonsEnabled) {
                    // Lessons are only offered for cards without progress or still marked new.
                    val newIds = cards.filter { it.progress?.isNew ?: true }.map { it.grammarId }
                    lessonsById = runCatching {
                        src.lessons(newIds.map { it.toLong() })
                    }.getOrDefault(emptyMap())
                    // The card list becomes whatever applyClosingContrast returns for the ids that
                    // received lessons.
                    cards = src.applyClosingContrast(cards, lessonsById.keys)
                }
            }
            loaded = true
            _ui.update {
                // All per-card fields and counters are reset. An empty queue goes straight to
                // FINISHED.
                it.copy(phase = if (cards.isEmpty()) StudyPhase.FINISHED else StudyPhase.CARD, cards = cards, index = 0,
                    flipped = false, revealedTranslation = false,
                    picked = null, pickedCorrect = null, canRate = false, awaitingNext = false,
                    rightCount = 0, wrongCount = 0, lessonQueue = emptyList())
            }
            // This may switch the phase from CARD to LESSON when the first card has a lesson.
            startLessonsIfNeeded()
            // If lesson-only mode is still on CARD, no lesson started, so the session ends because
            // cards are never shown in this mode.
            if (lessonOnly && _ui.value.phase == StudyPhase.CARD) {
                _ui.update { it.copy(phase = StudyPhase.FINISHED) }
            }
            // The clock starts only when a card or lesson is actually on screen.
            if (cards.isNotEmpty() && _ui.value.phase != StudyPhase.FINISHED) {
                sessionClock?.begin("grammar", snapshot.level)
            }
        } catch (e: Exception) {
            // Failures become an exam state, and loaded stays false.
            _ui.update { it.copy(gate = e.toExamState()) }
        } finally {
            // This runs even after the early return from the linker branch, so load can be called
            // again.
            loadingRequest = false
        }
    }

    private fun startLessonsIfNeeded() {
        val snap = _ui.value
        val card = snap.current ?: return
        // Lessons open only when the current card has a lesson that has not been shown yet.
        if (snap.phase != StudyPhase.CARD || !lessonsById.containsKey(card.grammarId) || card.grammarId in lessonsShown) return
        // From the current card onward, this collects up to three unshown lessons in card order.
        // For cards [1, 2, 3, 4, 5] with lessons for 1, 3, 4 and 5, the batch is 1, 3, 4. Lesson 5
        // opens later, when card 5 becomes current.
        val batch = snap.cards.drop(snap.index)
            .mapNotNull { c -> c.grammarId.takeIf { it !in lessonsShown }?.let { lessonsById[it] } }
            .take(LESSON_BATCH_SIZE)
        if (batch.isEmpty()) return
        // Lessons are marked shown when the batch starts, not when it is completed.
        lessonsShown += batch.map { it.grammarId }
        _ui.update {
            it.copy(phase = StudyPhase.LESSON, lessonQueue = batch, lessonIndex = 0,
                lessonStep = LessonStep.Intro, lessonPicked = null, lessonRight = 0, lessonAnswered = 0)
        }
    }

    fun pickLessonOption(option: Int) {
        val snap = _ui.value
        val q = snap.currentLessonQuestion ?: return
        // Each question takes one answer. The option must be a valid index, and correct may hold
        // several indices.
        if (snap.phase == StudyPhase.LESSON && snap.lessonPicked == null && option in q.options.indices) {
            val right = option in q.correct
            _ui.update {
                it.copy(lessonPicked = option,
                    lessonRight = it.lessonRight + if (right) 1 else 0,
                    lessonAnswered = it.lessonAnswered + 1)
            }
        }
    }

    fun advanceLesson() {
        val snap = _ui.value
        val lesson = snap.currentLesson ?: return
        if (snap.phase != StudyPhase.LESSON || !snap.canAdvanceLesson) return

        // nextLessonStep returns null after the lesson's last step.
        val nextStep = GrammarStudyUi.nextLessonStep(snap.lessonStep, lesson)
        _ui.update {
            if (nextStep != null) {
                it.copy(lessonStep = nextStep, lessonPicked = null)
            } else if (it.lessonIndex + 1 < it.lessonQueue.size) {
                it.copy(lessonIndex = it.lessonIndex + 1, lessonStep = LessonStep.Intro,
                    lessonPicked = null, lessonRight = 0, lessonAnswered = 0)
            } else {
                // After the last lesson the session returns to CARD at the same index. In
                // lesson-only mode it moves to the next card with an unshown lesson, or ends.
                val nextIndex = if (lessonOnly) it.cards.indexOfFirst { c -> lessonsById.containsKey(c.grammarId) && c.grammarId !in lessonsShown } else it.index
                it.copy(phase = if (lessonOnly && nextIndex < 0) StudyPhase.FINISHED else StudyPhase.CARD,
                    index = if (nextIndex < 0) it.index else nextIndex,
                    lessonQueue = emptyList(), lessonPicked = null)
            }
        }
        if (lessonOnly && _ui.value.phase == StudyPhase.CARD) startLessonsIfNeeded()
        if (lessonOnly && _ui.value.phase == StudyPhase.FINISHED) {
            flushStudyTime()
            val done = _ui.value
            val scope = if (AppContainer.isInitialized) AppContainer.instance.applicationScope else viewModelScope
            scope.launch { sessionClock?.finish(done.rightCount, done.wrongCount) }
        }
    }

    fun pick(choiceId: Int) {
        // A correct pick finishes synchronously. Only a wrong pick launches the recording work.
        if (!beginPick(choiceId)) return
        viewModelScope.launch { finishWrongPick(choiceId) }
    }

    internal suspend fun pickNow(choiceId: Int) {
        if (beginPick(choiceId)) finishWrongPick(choiceId)
    }

    // Returns true only for a wrong pick, which still has to be recorded.
    private fun beginPick(choiceId: Int): Boolean {
        val snap = _ui.value
        val card = snap.current ?: return false
        // A second pick is ignored, and so is any pick while a rating is in flight.
        if (snap.picked != null || snap.busy) return false
        val correct = choiceId in card.acceptedChoiceIds
        if (correct) {
            // A correct pick is not recorded here; the user still has to rate the card.
            _ui.update { it.copy(flipped = true, picked = choiceId, pickedCorrect = true, canRate = true) }
            return false
        }
        // busy stays true until finishWrongPick completes, which blocks next and rate.
        _ui.update { it.copy(flipped = true, picked = choiceId, pickedCorrect = false, canRate = false, busy = true) }
        return true
    }

    private suspend fun finishWrongPick(choiceId: Int) {
        val snap = _ui.value
        val card = snap.current ?: return
        // A failed recording is ignored. The wrong pick is still counted and the user can move on.
        runCatching {
            active.rate(card.grammarId, GrammarRating.FORGOT, snap.revealedTranslation, choiceId,
                GrammarAnswerEvaluation(false, card.acceptedChoiceIds))
        }
        _ui.update { it.copy(awaitingNext = true, busy = false, wrongCount = it.wrongCount + 1) }
    }

    /**
     * next only works after a wrong pick has finished recording.
     */
    fun next() { val s = _ui.value; if (s.awaitingNext && !s.busy) advance() }
    /**
     * The translation can be revealed only before the flip, and that flag is passed to rate.
     */
    fun revealTranslation() { val s = _ui.value; if (!s.flipped && !s.revealedTranslation) _ui.update { it.copy(revealedTranslation = true) } }
    fun flip() { if (!_ui.value.flipped) _ui.update { it.copy(flipped = true, canRate = true) } }

    fun rate(rating: GrammarRating) {
        val s = _ui.value
        if (s.current == null || !s.canRate || s.busy) return
        // busy is set before the launch so that a double tap is rejected.
        _ui.update { it.copy(busy = true) }
        viewModelScope.launch { rateNow(rating) }
    }

    internal suspend fun rateNow(rating: GrammarRating) {
        val snap = _ui.value
        val card = snap.current ?: return
        if (!snap.canRate) return
        // busy is set again because rateNow can run without going through rate.
        _ui.update { it.copy(busy = true) }
        // The evaluation is null when no choice was picked, that is, for a plain flip.
        val evaluation = snap.pickedCorrect?.let { GrammarAnswerEvaluation(it, card.acceptedChoiceIds) }
        try {
            active.rate(card.grammarId, rating, snap.revealedTranslation, snap.picked, evaluation)
        } catch (e: Exception) {
            examLog("Grammar", "语法评分失败：${e.message}")
            // The user stays on the card with busy cleared, so tapping again retries.
            _ui.update { it.copy(busy = false, toast = "没记上，再点一次") }
            return
        }
        _ui.update {
            // FORGOT counts as wrong, and every other rating counts as right.
            if (rating == GrammarRating.FORGOT) it.copy(wrongCount = it.wrongCount + 1, busy = false)
            else it.copy(rightCount = it.rightCount + 1, busy = false)
        }
        advance()
    }

    private fun advance() {
        flushStudyTime()
        val current = _ui.value
        // On the last card the session is finished using the counts already updated by rate or
        // finishWrongPick.
        if (current.index + 1 >= current.cards.size) {
            val scope = if (AppContainer.isInitialized) AppContainer.instance.applicationScope else viewModelScope
            scope.launch { sessionClock?.finish(current.rightCount, current.wrongCount) }
        }
        _ui.update {
            if (it.index + 1 >= it.cards.size) it.copy(phase = StudyPhase.FINISHED)
            else it.copy(index = it.index + 1, flipped = false, revealedTranslation = false, picked = null,
                pickedCorrect = null, canRate = false, awaitingNext = false)
        }
        // Moving to a new card can open the next lesson batch.
        startLessonsIfNeeded()
    }

    /**
     * The toast is cleared after it is shown so that it does not appear again.
     */
    fun consumeToast() = _ui.update { it.copy(toast = null) }
}
