/*
 * Records one review answer. It finds or creates the memory unit for the word and dimension, then
 * inserts a ReviewLogEntry stamped with user, device, platform, sequence and scheduler data. For a
 * wrong answer with a diagnostic error type, it also passes the error to the intervention store.
 * The unit must exist before the log row is written, because the row stores its id.
 */
package com.pelrefen.japanese.data.repository

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.MemoryUnit
import com.pelrefen.japanese.data.db.entity.ReviewLogEntry
import com.pelrefen.japanese.domain.algorithm.FSRSGrade
import com.pelrefen.japanese.domain.model.ReviewContext
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.ReviewVerdict
import com.pelrefen.japanese.platform.AppLog
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException

class WordRepository(private val db: AppDatabase) {

    /// 是否把本次答案算作"对":CORRECT、SYNONYM 或 quality≥3 都算对。
    companion object {
        /**
         * Any one condition is enough: a WRONG verdict with quality 3 returns true, and with
         * quality 2 returns false.
         */
        fun countsAsCorrect(verdict: ReviewVerdict, quality: Int): Boolean =
            verdict == ReviewVerdict.CORRECT || verdict == ReviewVerdict.SYNONYM || quality >= 3
    }

    private suspend fun insertReviewLog(
        wordId: Long,
        rating: ReviewRating,
        context: ReviewContext,
        stateBefore: String,
        stateAfter: String,
        schedulerVersion: String,
        occurredAt: Instant,
        schedulerApplied: Boolean,
    ) {
        // A null dimension falls back to "recognition", so the unit lookup, the new unit and the
        // log row all use the same key.
        val dimension = context.dimension?.rawValue ?: "recognition"
        val logDao = db.reviewLogDao()
        // 没有记忆单元时先建一个,再重新查询其 id
        val unitId = logDao.unitId(wordId, dimension) ?: run {
            val unit = MemoryUnit(
                id = UUID.randomUUID().toString(),
                wordId = wordId,
                dimension = dimension,
                createdAt = OffsetDateTime.now().toString()
            )
            logDao.insertUnit(unit)
            // The id is read back after the insert, so the stored id is the one the table holds
            // for this word and dimension. The generated id is used only if that lookup still
            // returns null.
            logDao.unitId(wordId, dimension) ?: unit.id
        }
        // The AppContainer singleton supplies the identity, device, platform, app version and
        // sequence source for the row.
        val scope = AppContainer.getInstance()
        // ratingRaw keeps the raw quality, while qualityScore stores its FSRSGrade mapping.
        // occurredAt is written as an offset string in the system time zone.
        logDao.insert(ReviewLogEntry(
            id = java.util.UUID.randomUUID().toString(),
            ownerIdentityID = scope.authService.getCurrentUserId(),
            deviceID = scope.authService.getDeviceIdentifier(),
            platform = scope.context.platformName,
            localSeq = nextReviewLogSeq(scope),
            unitId = unitId,
            wordId = wordId,
            dimension = dimension,
            sessionId = context.sessionId,
            occurredAt = java.time.OffsetDateTime.ofInstant(occurredAt, java.time.ZoneId.systemDefault()).toString(),
            questionType = context.questionType.rawValue,
            promptRef = context.promptRef,
            userAnswer = context.userAnswer,
            correctAnswer = context.correctAnswer,
            verdict = context.resolvedVerdict(rating).rawValue,
            ratingRaw = rating.quality,
            qualityScore = FSRSGrade.from(rating).value,
            surface = context.surface.rawValue,
            latencyMs = context.latencyMs,
            hintUsed = context.hintUsed,
            stateBefore = stateBefore,
            stateAfter = stateAfter,
            appVersion = scope.context.appVersionName,
            schedulerVersion = schedulerVersion,
            eventSchemaVersion = "rating-v1",
            experimentId = context.experimentId,
            variant = context.variant,
            errorTypeRaw = context.errorType?.rawValue,
            schedulerApplied = schedulerApplied
        ))
        val errorType = context.errorType
        // Intervention runs only when the error type is diagnostic and the resolved verdict is
        // WRONG.
        if (errorType != null && errorType.isDiagnostic &&
            context.resolvedVerdict(rating) == ReviewVerdict.WRONG
        ) {
            try {
                val store = com.pelrefen.japanese.service.ErrorInterventionStore(db.errorInterventionDao())
                // Candidates come from this word's error history. Reversed candidates come from
                // the confusable word's history, or an empty list when there is none.
                store.recordError(
                    wordId = wordId,
                    errorType = errorType,
                    confusableWordId = context.confusableWordId,
                    candidateIds = store.historyFor(wordId),
                    includeDictionaryException = true,
                    reversedCandidateIds = context.confusableWordId?.let { store.historyFor(it) }
                        .orEmpty()
                )
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops. Any other failure is only
                // logged, and the log row already inserted stays.
                throw cancelled
            } catch (error: Exception) {
                AppLog.e("WordRepository", "错误干预评估失败 word=$wordId", error)
            }
        }
    }
}
