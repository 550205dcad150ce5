/*
 * Turns one review answer into a graded outcome, the event context for logging, and a chance to
 * activate memory units. Call order: grade first, then pass its Outcome to context for the event
 * record and to afterAnswer for activation. Settings, the word repository and the database all
 * come from the shared AppContainer. Only wrong answers get feedback and a lookup of the
 * confusable word.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.LearningGoal
import com.pelrefen.japanese.domain.model.MemoryDimension
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewQuestionType
import com.pelrefen.japanese.domain.model.ReviewSurface
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.KeyValueStore

/** 把基础判定、错误反馈展示、记忆单元激活和事件上下文串成一条链。 */
class GraderPipeline(private val app: AppContainer = AppContainer.instance) {

    /**
     * Read from the container on every access rather than cached, so it always reflects the
     * container's current repository.
     */
    val repo: WordRepository get() = app.wordRepository
    /**
     * Built once, on first access, from the database's error-intervention DAO.
     */
    val interventionStore by lazy { ErrorInterventionStore(app.database.errorInterventionDao()) }

    /**
     * Fetched again on every access; context and afterAnswer both read the experiment and
     * learning-goal settings from it.
     */
    private val prefs: KeyValueStore get() = app.prefs("settings")

    /** 一次作答的完整结果。 */
    data class Outcome(
        val result: GradeResult,          // 基础判定（含 verdict、confusableWordId）
        val feedback: Feedback?,          // 仅判错时有值
        val confusable: WordDetail?,      // 错答指向的已保存词（若有）
        /** 用户实际输入的答案，供事件记录。 */
        val userAnswer: String,
    ) {
        // Mirrors the base verdict, so callers never need to reach into result.
        val isCorrect get() = result.isCorrect()
    }

    /** @param expected 标准答案
     * @param ruleExplanation 活用语法规则解释，可空
     * @param conjugationForm 动词活用式标签，可空
     */
    suspend fun grade(
        userAnswer: String,
        detail: WordDetail,
        questionType: ReviewQuestionType,
        expected: ExpectedAnswer,
        options: List<String>? = null,
        latencyMs: Int? = null,
        ruleExplanation: String? = null,
        conjugationForm: String? = null,
    ): Outcome {
        // The base verdict comes first; everything below depends on whether it is correct.
        val result = AnswerGrader.grade(
            userAnswer, detail, questionType,
            expected, options, latencyMs, repo,
        )
        // A correct answer returns at once, with no confusable lookup and no feedback.
        if (result.isCorrect()) {
            return Outcome(result, feedback = null, confusable = null, userAnswer = userAnswer)
        }

        // A null id skips the lookup, and a failed lookup becomes null, so a wrong answer still
        // gets feedback without a confusable word.
        val confusable = result.confusableWordId?.let { id -> runCatching { repo.getWordDetail(id) }.getOrNull() }
        val feedback = ErrorFeedback.build(
            result, detail, userAnswer,
            confusable = confusable,
            ruleExplanation = ruleExplanation,
            conjugationForm = conjugationForm,
        )
        return Outcome(result, feedback, confusable, userAnswer = userAnswer)
    }

    /**
     * 把一次作答的结构化字段打包成 [ReviewContext]，并附带反馈实验分组。
     */
    fun context(
        outcome: Outcome,
        questionType: ReviewQuestionType,
        sessionId: String? = null,
        latencyMs: Int? = null,
        dimension: MemoryDimension? = null,
        surface: ReviewSurface = ReviewSurface.APP,
        promptRef: String? = null,
        hintUsed: Boolean = false,
    ): ReviewContext {
        // When no variant is set, both experimentId and variant below are null.
        val experiment = ExperimentPrefs.feedbackVariant(prefs)
        return ReviewContext(
            surface = surface,
            questionType = questionType,
            sessionId = sessionId,
            latencyMs = latencyMs,
            hintUsed = hintUsed,
            userAnswer = outcome.userAnswer,
            correctAnswer = outcome.result.correctAnswer,
            verdict = outcome.result.verdict,
            promptRef = promptRef,
            experimentId = experiment?.first,
            variant = experiment?.second,
            errorType = outcome.result.errorType,
            confusableWordId = outcome.result.confusableWordId,
            dimension = dimension,
        )
    }

    /**
     * 作答之后按学习目标尝试激活记忆单元——见 [MemoryUnitActivation]；出错时静默忽略。
     *
     * @param detail 词条详情。
     * @param outcome 本次作答的判定结果。
     */
    suspend fun afterAnswer(detail: WordDetail, outcome: Outcome) {
        // Any failure in reading settings, loading usage items or activating is dropped, so
        // answering never fails because of activation.
        runCatching {
            val goal = LearningGoal.fromRaw(prefs.getString("learning_goal", null))
            val usageItems = repo.getUsageItems(detail.word.id)
            // Computed once and captured by the canProduce lambda, so each dimension check reuses
            // it instead of querying the repository again.
            val hasUsage = QuestionRouter.hasUsageSet(usageItems)
            MemoryUnitActivation.activateIfEligible(
                db = app.database,
                wordId = detail.word.id,
                goal = goal,
                canProduce = { dim -> QuestionRouter.canProduce(dim, detail, goal, hasUsage) },
                lastErrorType = outcome.result.errorType,
            )
        }
    }
}
