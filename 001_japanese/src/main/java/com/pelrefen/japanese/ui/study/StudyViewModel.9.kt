/*
 * Grades a learner's answer to the card on screen and publishes the result through a single UI
 * state flow. submitRoutedAnswer decides how a routed question is graded and passes the details to
 * submitGraded. submitGraded blocks duplicate submissions, grades in a coroutine, and discards the
 * result if the session or card changed meanwhile. Otherwise it updates the state, stores a review
 * context, records the rating, and waits for the rating write before the grader's after-answer
 * step. sessionId, answeredIndices, gradingInFlight, pendingContext and ratingWriteJob are shared
 * between these steps and the coroutine.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.ExpectedAnswer
import com.pelrefen.japanese.service.ExperimentPrefs
import com.pelrefen.japanese.service.Feedback
import com.pelrefen.japanese.service.GradeResult
import com.pelrefen.japanese.service.GradeService
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.RoutedQuestionKind
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel : ViewModel() {

    /**
     * Holds the state for the screen; each change is made by copying it inside update.
     */
    private val _uiState = MutableStateFlow(StudyUiState())

    /**
     * Starts at the first StudyMode entry and supplies submitGraded's default question type.
     */
    private var currentMode: StudyMode = StudyMode.entries.first()
    /**
     * Indices of cards already answered; submitGraded refuses them up front and drops late results
     * for them.
     */
    private val answeredIndices = mutableSetOf<Int>()
    /**
     * Captured when a submission starts and compared again after grading, to notice a session
     * change.
     */
    private var sessionId = ""

    private val grader = GraderPipeline()
    private var ratingWriteJob: Job? = null
    /**
     * Overwritten with the context of each accepted grade, just before its rating is recorded.
     */
    private var pendingContext: ReviewContext? = null

    // Submission identity for grading races. Newly-learned pools can contain
    // repeated lesson words, so word id alone does not identify the visible card.
    private val gradingInFlight = mutableSetOf<Pair<String, Int>>()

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
        val exp = ExperimentPrefs.ratingVariant(getPrefs()) ?: return this
        return copy(experimentId = exp.first, ratingVariant = exp.second)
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
                    answer = userAnswer,
                    detail = word,
                    questionType = questionType,
                    expected = expected,
                    options = options,
                    responseTimeMs = responseTime,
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
                _uiState.update { it.copy(lastResult = result, feedback = displayed) }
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
                    when (r) {
                        // Every other GradeResult is recorded as AGAIN, whatever the engine's
                        // rating was.
                        GradeResult.CORRECT -> ReviewRating.EASY
                        else -> ReviewRating.AGAIN
                    }
                }
            } else {
                // Null keeps the engine's normalised rating.
                null
            },
            decorateFeedback = q.optionWords.takeIf { it.isNotEmpty() }?.let { meaningMap ->
                { base: Feedback ->
                    val record = if (base is Feedback.ReadingFeedback) {
                        // RECOGNITION: the user picks the displayed word's meaning.
                        GradeService.gradeOption(answer, meaningMap, q.expected.text)
                    } else {
                        // Any non-reading feedback is regraded as a usage tap against the same
                        // option-word map.
                        GradeService.gradeUsageTap(answer, meaningMap, q.expected.text)
                    }
                    // The rebuilt feedback fully replaces the base; the base only decided which
                    // grader to use.
                    GradeService.buildRoutedFeedback(record, q, hit = answer)
                }
            },
        )
    }
}
