/*
 * Runs the answering flow for one study screen. It keeps the UI state flow, the set of question
 * indices already answered, and the pending review context for the latest answer. Usage answers
 * and sentence puzzles each build a GradeResult and optional Feedback, put both into the UI state,
 * store a ReviewContext and pass the rating to recordRating. Usage answers then wait for
 * ratingWriteJob before handing the outcome to the grader. Self-ratings on suspected-known words
 * are timed with StudyActivityClock instead of the raw display timestamp.
 */
package com.pelrefen.japanese.ui.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.ErrorType
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.service.ErrorFeedback
import com.pelrefen.japanese.service.FatigueDetector
import com.pelrefen.japanese.service.Feedback
import com.pelrefen.japanese.service.GradeResult
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.QuestionRouter
import com.pelrefen.japanese.service.RoutedQuestion
import com.pelrefen.japanese.service.StudyActivityClock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StudyViewModel : ViewModel() {
    private val app = AppContainer.getInstance()

    private val _uiState = MutableStateFlow(StudyUiState())

    private var currentMode: StudyMode = StudyMode.CLASSIC
    /**
     * Each submit path returns early when the current index is already here, so a second tap on
     * the same question changes nothing.
     */
    private val answeredIndices = mutableSetOf<Int>()
    private val hiddenAtDisplay = mutableMapOf<Int, Boolean>()
    /**
     * Read by the fatigue check through a modulo test: counts 0, 20 and 40 all pass it and go on
     * to the mode check.
     */
    private var answeredCount = 0

    /** 答题后处理管线。 */
    private val grader = GraderPipeline(
        viewModelScope, app.database.wordKnowledgeDao(), app.database.reviewLogDao(), app.errorNotebook
    )

    /** 作答计时：无法计时时给出 null。 */
    private val activityClock = StudyActivityClock()

    /**
     * Overwritten on every usage or sentence answer with that answer's type, session id, latency,
     * both answers and correctness.
     */
    private var pendingContext: ReviewContext? = null

    /** 当前 session id。 */
    private var sessionId: String = ""

    /** 写入 rating 的 in-flight job（答题后处理需等它结算）。 */
    private var ratingWriteJob: Job? = null

    private val FATIGUE_CHECK_EVERY = 20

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
            line = "这句错在：${chosen.explanation.orEmpty()}",
            tier3 = chosen.fix?.takeIf { it.isNotBlank() }?.let { "应为：$it" },
            correctAnswer = correctCtx
        )
        _uiState.update {
            it.copy(
                currentVerdict = result, currentFeedback = fb
            )
        }
        pendingContext = ReviewContext(
            questionType = ReviewQuestionType.TEST,
            sessionBatchId = sessionId,
            actualLatencyMs = latency,
            userAnswer = answer, standardAnswer = correctCtx, correctness = result.verdict,
            errorType = result.errorType,
            questionDimension = q.dimension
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
            fb = ErrorFeedback.build(result, word, userInput = userSentence)
        }
        _uiState.update {
            it.copy(
                currentVerdict = result, currentFeedback = fb
            )
        }
        pendingContext = ReviewContext(
            questionType = ReviewQuestionType.SENTENCE,
            sessionBatchId = sessionId,
            actualLatencyMs = latency,
            userAnswer = userSentence, standardAnswer = correctSentence,
            correctness = result.verdict, errorType = result.errorType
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
            grader.resolveSuspectedKnown(word, known, latency, graduate)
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
                    answerHidden = false
                )
            }
        }
    }
}
