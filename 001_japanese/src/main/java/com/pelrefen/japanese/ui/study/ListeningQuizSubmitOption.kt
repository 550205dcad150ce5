/*
 * Turns a tapped option into a graded outcome, then passes it on in a fixed order. The Compose
 * state and counters are updated first so the screen reacts at once. The answer is then stored
 * along with a snapshot of the word's earlier progress, and the grader's after-answer step runs
 * last. Storing is wrapped in runCatching, so a failing repository or recorder call is swallowed
 * and never stops the after-answer step.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.ExpectedAnswer
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.ui.util.HapticType

/**
 * Grades the chosen option of a listening quiz question, updates the shown outcome,
 * the counters and the haptic feedback, records the practice answer and finally runs
 * the grader's after-answer step.
 *
 * @param grader The shared grading pipeline.
 * @param option The option the user picked.
 * @param currentWord The word being asked.
 * @param options All options shown for the question.
 * @param haptic Haptic feedback callback.
 * @param questionStartAt Time at which the current question started, used for the response latency.
 * @param outcomeState Holds the graded outcome for display.
 * @param correctCount Number of correct answers.
 * @param incorrectCount Number of incorrect answers.
 * @param sessionId Id of the current practice session.
 */
suspend fun ListeningQuizSubmitOption(
    grader: GraderPipeline,
    option: String,
    currentWord: WordDetail,
    options: List<String>,
    haptic: (HapticType) -> Unit,
    questionStartAt: MutableState<Long>,
    outcomeState: MutableState<GraderPipeline.Outcome?>,
    correctCount: MutableIntState,
    incorrectCount: MutableIntState,
    sessionId: String,
) {
    // Response time since the question started
    val latencyMs = (System.currentTimeMillis() - questionStartAt.value).toInt()
    // The same latency value is passed to grading and to the stored context, so both use one
    // measurement.
    val raw = grader.grade(
        option,
        currentWord,
        ReviewQuestionType.LISTEN_QUIZ,
        ExpectedAnswer.Meaning,
        options,
        latencyMs,
    )
    // In a listening quiz a "forgot" error counts as a listening error
    val outcome = if (!raw.isCorrect && raw.result.errorType == ErrorType.FORGOT) {
        // Only the error type changes; the correctness flag and rating stay as graded, so this
        // relabel does not affect the counters or the stored rating.
        raw.copy(result = raw.result.copy(errorType = ErrorType.LISTENING))
    } else raw
    outcomeState.value = outcome
    if (outcome.isCorrect) {
        correctCount.intValue += 1
        haptic(HapticType.SUCCESS)
    } else {
        incorrectCount.intValue += 1
        haptic(HapticType.ERROR)
    }
    runCatching {
        // This is read before the answer is recorded, so the session recorder receives the word's
        // progress as it stood before this answer.
        val previousProgress = grader.repo.getProgress(currentWord.word.id)
        val context = grader.context(
            outcome,
            ReviewQuestionType.LISTEN_QUIZ,
            sessionId,
            latencyMs,
            // Listening multiple-choice is credited on the listening dimension.
            MemoryDimension.LISTENING,
        )
        val updated = grader.repo.recordPracticeAnswer(currentWord.word.id, outcome.result.normalizedRating, context)
        // The session recorder is told only when the repository reports that an update happened.
        if (updated) {
            AppContainer.instance.sessionRecorder.recordAnswer(currentWord.word.id, previousProgress)
        }
    }
    grader.afterAnswer(currentWord, outcome)
}
