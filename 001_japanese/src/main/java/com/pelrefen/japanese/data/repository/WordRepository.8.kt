/*
 * Records one answered review of a word: it reads the stored progress row, either keeps the
 * existing schedule or reschedules with SM-2 or FSRS, updates the correct and incorrect tallies,
 * upserts the row, and logs before and after state snapshots. Data flows from
 * ProgressDao.getProgress, through the chosen calculator, into a new GuestWordProgress for
 * upsertSchedule, then into insertReviewLog. Timestamps are stored as strings, and the same
 * injected formatter both parses and writes them.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.data.db.dao.ProgressDao
import com.pelrefen.japanese.data.db.entity.GuestWordProgress
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.algorithm.FSRSScheduler
import com.pelrefen.japanese.domain.algorithm.ReviewAlgorithm
import com.pelrefen.japanese.domain.algorithm.SpacedRepetitionCalculator
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The speed gate and algorithm are supplied as functions and read on every updateProgress call, so
 * a changed setting applies to the next review without rebuilding the repository.
 */
class WordRepository(
    private val speedGateConfig: () -> Pair<Boolean, Int>,
    private val reviewAlgorithm: () -> ReviewAlgorithm,
    private val progressDao: ProgressDao,
    private val dateTimeFormatter: DateTimeFormatter,
) {
    /**
     * 更新单词学习进度（SM-2 或 FSRS 算法）
     *
     * @param wordId 单词ID
     * @param rating 用户评分
     * @param context 本次作答的上下文
     */
    suspend fun updateProgress(
        wordId: Long,
        rating: ReviewRating,
        context: ReviewContext,
    ) {
        // 获取当前单词的进度数据
        val current = progressDao.getProgress(wordId)

        // Quality feeds the SM-2 calculator and the quality >= 3 fallback in countsAsCorrect.
        val quality = rating.quality

        // 使用当前进度或默认值
        val currentEF = current?.easeFactor ?: 2.5
        // With no stored row the word starts as a fresh card with ease 2.5, interval 0 and zero
        // repetitions.
        val currentInterval = current?.intervalDays ?: 0
        val currentReps = current?.repetitions ?: 0

        val currentCorrect = current?.correctCount ?: 0
        val currentIncorrect = current?.incorrectCount ?: 0

        // 获取速度门配置
        val (speedGateEnabled, speedGateThresholdMs) = speedGateConfig()

        // 调用算法计算新的进度
        val nowInstant = Instant.now()
        // A client answer time later than the current time is clamped to now. For example, an
        // answer stamped five minutes ahead is scheduled from now.
        val answeredInstant = minOf(context.answeredAt ?: nowInstant, nowInstant)
        val last = current?.lastReviewedAt?.let {
            // An unparseable lastReviewedAt becomes null instead of throwing, and null is then
            // passed to elapsedDays.
            runCatching { LocalDateTime.parse(it, dateTimeFormatter) }.getOrNull()
        }
        val scheduleNow = LocalDateTime.ofInstant(answeredInstant, ZoneId.systemDefault())
        // If a timestamped answer is earlier than the last review, for example one delivered late,
        // scheduling starts from the last review time so it never moves backwards. Without
        // answeredAt, scheduleNow is already the current time.
        val correctedScheduleNow = if (context.answeredAt != null && last != null && last > scheduleNow) last else scheduleNow
        val newStatus: String
        val newEF: Double
        val newInterval: Int
        val newRepetitions: Int
        val newStability: Double?
        val newDifficulty: Double?
        val algorithm = reviewAlgorithm()
        // The same version tag goes into both state snapshots and the log entry.
        val schedulerVersion = if (algorithm == ReviewAlgorithm.FSRS) "fsrs5-default" else "sm2"
        // The snapshot is taken from the stored values before anything changes, using the
        // corrected schedule time.
        val stateBefore = reviewStateJson(
            current?.stability, current?.difficulty, currentEF, currentInterval, currentReps,
            current?.status ?: "new", current?.nextReviewAt, current?.lastReviewedAt, schedulerVersion, correctedScheduleNow
        )
        // 无作答时间且可保留原调度时，不重新排期
        val schedulerSkipped = context.answeredAt == null && keepsSchedule(current, rating, correctedScheduleNow)
        // Keeping the schedule needs an existing row. When current is null, the algorithm runs
        // even if schedulerSkipped is true.
        if (schedulerSkipped && current != null) {
            newStatus = current.status
            newEF = current.easeFactor
            newInterval = current.intervalDays
            newRepetitions = current.repetitions
            newStability = current.stability
            newDifficulty = current.difficulty
        } else if (algorithm == ReviewAlgorithm.FSRS) {
            // A stored FSRS card is reused. Otherwise one is built from the SM-2 fields, so words
            // first studied under SM-2 keep their history.
            val fsrsCard = current?.fsrsCard
                ?: FSRSScheduler.cardFromLegacy(currentEF, currentInterval, currentReps)
            val fsrs = FSRSScheduler.schedule(
                grade = FSRSGrade.from(rating),
                current = fsrsCard,
                elapsedDays = FSRSScheduler.elapsedDays(last, correctedScheduleNow),
                repetitions = currentReps,
                currentAvgResponseMs = current?.avgResponseMs,
                speedGateEnabled = speedGateEnabled,
                speedGateThresholdMs = speedGateThresholdMs
            )
            newStatus = fsrs.status
            newEF = fsrs.easeFactor
            newInterval = fsrs.intervalDays
            newRepetitions = fsrs.repetitions
            newStability = fsrs.card.stability
            newDifficulty = fsrs.card.difficulty
        } else {
            val result = SpacedRepetitionCalculator.calculate(
                quality = quality,
                currentEase = currentEF,
                currentInterval = currentInterval,
                currentReps = currentReps,
                currentAvgResponseMs = current?.avgResponseMs,
                speedGateEnabled = speedGateEnabled,
                speedGateThresholdMs = speedGateThresholdMs
            )
            newStatus = result.status
            newEF = result.easeFactor
            newInterval = result.intervalDays
            newRepetitions = result.repetitions
            // SM-2 does not use stability and difficulty, so they are saved as null.
            newStability = null
            newDifficulty = null
        }

        // A kept schedule preserves both stored timestamps. Otherwise the next review is the
        // corrected time plus the interval; for example, interval 3 gives three days after
        // correctedScheduleNow.
        val normalizedLastReviewedAt = if (schedulerSkipped) current?.lastReviewedAt else correctedScheduleNow.format(dateTimeFormatter)
        val newNextReview = if (schedulerSkipped) current?.nextReviewAt else correctedScheduleNow.plusDays(newInterval.toLong()).format(dateTimeFormatter)
        val resolvedVerdict = context.resolvedVerdict(rating)
        // The tallies are updated even when the schedule is kept, so exactly one of the two
        // counters grows on every call.
        val isCorrect = countsAsCorrect(resolvedVerdict, quality)
        val updatedCorrectCount = if (isCorrect) currentCorrect + 1 else currentCorrect
        val updatedIncorrectCount = if (!isCorrect) currentIncorrect + 1 else currentIncorrect

        // 构建更新后的进度对象
        val updated = GuestWordProgress(
            id = current?.id ?: 0,
            wordId = wordId,
            status = newStatus,
            easeFactor = newEF,
            intervalDays = newInterval,
            repetitions = newRepetitions,
            nextReviewAt = newNextReview,
            correctCount = updatedCorrectCount,
            incorrectCount = updatedIncorrectCount,
            isFavorite = current?.isFavorite ?: false,
            note = current?.note,
            lastReviewedAt = normalizedLastReviewedAt,
            avgResponseMs = current?.avgResponseMs,
            difficultyScore = current?.difficultyScore,
            lastMode = current?.lastMode,
            stability = newStability,
            difficulty = newDifficulty,
            selfAssessed = if (schedulerSkipped) current?.selfAssessed ?: false else false,
            totalReps = (current?.totalReps ?: 0) + 1
        )

        // The id is 0 when no row exists, and the stored id otherwise.
        progressDao.upsertSchedule(updated)
        val stateAfter = reviewStateJson(newStability, newDifficulty, newEF, newInterval, newRepetitions, newStatus, newNextReview, normalizedLastReviewedAt, schedulerVersion, correctedScheduleNow)
        // The final argument is true only when a scheduler actually ran.
        insertReviewLog(wordId, rating, context, stateBefore, stateAfter, schedulerVersion, answeredInstant, !schedulerSkipped)
    }

    /**
     * Any one condition counts as correct. For example, quality 3 counts even when the verdict is
     * neither CORRECT nor SYNONYM, and a SYNONYM verdict counts even at quality 1.
     */
    companion object {
        /**
         * 判断本次作答是否计入正确数。类型化预测声明为达标时计入；
         * 旧路径按评分阈值计入。按钮自评完全交给 rating。
         */
        fun countsAsCorrect(verdict: ReviewVerdict, quality: Int): Boolean =
            verdict == ReviewVerdict.CORRECT || verdict == ReviewVerdict.SYNONYM || quality >= 3
    }

}
