/*
 * Settles one intervention card. Outcome turns the card's correctness and answer list into a
 * rating and a verdict. persist then reads the word's prior progress, advances it with that
 * rating, and records the answer. Unanswered cards are skipped entirely.
 */
package com.pelrefen.japanese.ui.study

import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.service.SessionRecorder

/**
 * 干预模式一次作答的持久化入口：按作答结果推进原词的进度，再经 [SessionRecorder] 记录本次作答。
 */
object InterventionPersistence {

    /** 一张干预卡整体作答的结算结果。 */
    data class Outcome(
        /** 用户是否作答过。 */
        val answered: Boolean,
        /** 用户对本题**全部**都答对。 */
        val allCorrect: Boolean,
    ) {
        /** 推进原词进度用的评分：全对为 FAMILIAR，否则为 AGAIN。 */
        val rating: ReviewRating
            get() = if (allCorrect) ReviewRating.FAMILIAR else ReviewRating.AGAIN

        /** 作答判定：未作答为 null，全对为 CORRECT，否则为 WRONG。 */
        internal val verdict: ReviewVerdict?
            get() = if (!answered) null else if (allCorrect) ReviewVerdict.CORRECT else ReviewVerdict.WRONG

        companion object {
            /**
             * 由题卡的整体对错 [correctAll] 与作答列表 [answers] 构造结算结果；
             * 作答列表非空即视为已作答，未作答时 allCorrect 恒为 false。
             */
            fun fromCard(correctAll: Boolean, answers: List<String>): Outcome {
                // If correctAll is true but the answer list is empty, answered and allCorrect are
                // both false, so verdict is null and persist writes nothing.
                val answered = answers.isNotEmpty()
                return Outcome(answered = answered, allCorrect = answered && correctAll)
            }
        }
    }

    /**
     * 把 [outcome] 持久化：未作答时直接返回 null；否则推进 [wordId] 的进度并记录本次作答，
     * 返回 [SessionRecorder.recordAnswer] 的结果。
     */
    internal suspend fun persist(
        wordId: Long,
        outcome: Outcome,
        context: ReviewContext,
        repo: WordRepository,
        recorder: SessionRecorder,
    ): SessionRecorder.DailyCountKind? {
        // Returning early means an unanswered card never touches progress or the recorder.
        if (!outcome.answered) return null
        // 作答前的进度快照；读取失败时按 null 处理
        val prior = runCatching { repo.getProgress(wordId) }.getOrNull()
        // The snapshot has to be read before this update, otherwise recordAnswer would get the
        // progress that was already advanced.
        repo.updateProgress(wordId, outcome.rating, context)
        return recorder.recordAnswer(wordId, prior)
    }
}
