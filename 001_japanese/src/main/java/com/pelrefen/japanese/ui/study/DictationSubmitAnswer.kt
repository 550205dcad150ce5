/*
 * Grades one typed dictation answer against the word's kana, reveals the result and stores the
 * review. The caller's Compose state holders carry the input, start time, outcome, reveal flag and
 * tallies: this reads the first two and writes the rest. It then updates listening progress and
 * the session record, and calls the grader's after-answer hook last.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.ExpectedAnswer
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.ui.util.HapticType

internal suspend fun submitDictationAnswer(
    grader: GraderPipeline,
    currentWord: WordDetail,
    haptic: (HapticType) -> Unit,
    questionStartAt: MutableState<Long>,
    userInput: MutableState<String>,
    outcome: MutableState<GraderPipeline.Outcome?>,
    isRevealed: MutableState<Boolean>,
    correctCount: MutableIntState,
    incorrectCount: MutableIntState,
    word: Word,
    sessionId: String,
) {
    // Time runs from questionStartAt, which must be set when the question appears; start 10000 and
    // now 11500 gives 1500 ms.
    val latency = (System.currentTimeMillis() - questionStartAt.value).toInt()
    val o = grader.grade(
        userAnswer = userInput.value,
        detail = currentWord,
        questionType = ReviewQuestionType.DICTATION,
        expected = ExpectedAnswer.Kana,
        latencyMs = latency,
    )
    outcome.value = o
    isRevealed.value = true
    if (o.isCorrect) {
        correctCount.intValue++
        haptic(HapticType.SUCCESS)
    } else {
        incorrectCount.intValue++
        haptic(HapticType.ERROR)
    }
    // Errors here are swallowed, so the shown outcome and counts stand and afterAnswer still runs.
    runCatching {
        // Read before the update so the session recorder receives the pre-answer progress.
        val prior = grader.repo.getProgress(word.id)
        grader.repo.updateProgress(
            wordId = word.id,
            rating = o.result.normalizedRating,
            context = grader.context(o, ReviewQuestionType.DICTATION, sessionId, latency, MemoryDimension.LISTENING)
        )
        AppContainer.instance.sessionRecorder.recordAnswer(word.id, prior)
    }
    grader.afterAnswer(currentWord, o)
}
