/*
 * Maps each QbankSource operation onto a single ExamApi request and returns the response model, or
 * a value taken from it. Enum arguments are turned into their raw values before sending, and
 * request bodies are built for answer, finish, favorite, note and report. The object keeps no
 * state of its own; the client is looked up each time.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.shadowCall

/**
 * Network [QbankSource] backed by [ExamApi].
 *
 * Every call is wrapped with `shadowCall`.
 */
object QbankRepository : QbankSource {

    /**
     * A custom getter with no backing field, so ExamApiClient.api is read again on every access
     * and a replaced client is used by the next call.
     */
    private val api: ExamApi
        get() = ExamApiClient.api

    override suspend fun banks(): QbankBanksHome =
        shadowCall { api.qbankBanks() }

    override suspend fun overview(bank: String): QbankOverview =
        shadowCall { api.qbankOverview(bank) }

    override suspend fun fetchQuestions(
        bank: String?,
        mode: QbankMode,
        section: String?,
        mondaiNo: Int?,
        paperId: Int?,
        limit: Int,
    ): QbankQuestionBatch = shadowCall {
        // Empty filters are sent as absent.
        api.qbankQuestions(
            mode = mode.raw,
            limit = limit,
            bank = bank?.takeIf { it.isNotEmpty() },
            section = section.orEmpty().takeIf { it.isNotEmpty() },
            mondaiNo = mondaiNo,
            paperId = paperId,
        )
    }

    override suspend fun list(kind: QbankListKind, bank: String?, limit: Int?): QbankQuestionBatch =
        shadowCall {
            // Same rule as fetchQuestions: a null bank and "" both become null, so they produce
            // the same request.
            val b = bank?.takeIf { it.isNotEmpty() }
            when (kind) {
                QbankListKind.WRONG -> api.qbankWrong(bank = b, limit = limit)
                QbankListKind.DUE -> api.qbankDue(bank = b, limit = limit)
                // FAVORITES and NOTES ignore both bank and limit and always fetch the full list.
                QbankListKind.FAVORITES -> api.qbankFavorites()
                QbankListKind.NOTES -> api.qbankNotes()
            }
        }

    override suspend fun answer(
        sessionId: Int,
        questionId: Int,
        chosenIndex: Int,
        confidence: QbankConfidence,
        errorReason: QbankErrorReason?,
        durationMs: Int,
        mock: Boolean,
    ): QbankAnswerResult = shadowCall {
        // confidence is always sent as its raw value; a null errorReason stays null rather than
        // being mapped.
        api.qbankAnswer(
            QbankAnswerRequest(
                sessionId = sessionId,
                questionId = questionId,
                chosenIndex = chosenIndex,
                confidence = confidence.raw,
                errorReason = errorReason?.raw,
                durationMs = durationMs,
                mock = mock,
            ),
        )
    }

    override suspend fun finish(sessionId: Int, durationSec: Int): QbankFinishResult =
        shadowCall { api.qbankFinish(QbankFinishRequest(sessionId = sessionId, durationSec = durationSec)) }

    override suspend fun paperReview(sessionId: Int): QbankPaperReview =
        shadowCall { api.qbankPaperReview(sessionId) }

    override suspend fun reviewBanks(): QbankDueBanks =
        shadowCall { api.qbankReviewBanks() }

    override suspend fun wrongBanks(): QbankDueBanks =
        shadowCall { api.qbankWrongBanks() }

    override suspend fun meta(questionId: Int): QbankQuestionMeta =
        shadowCall { api.qbankMeta(questionId) }

    /**
     * Returns the favorited flag from the response; a missing flag counts as false.
     */
    override suspend fun toggleFavorite(questionId: Int): Boolean =
        shadowCall { api.qbankFavorite(QbankQuestionRequest(questionId = questionId)) }.favorited ?: false

    /**
     * The response is discarded, so callers only learn whether the call threw.
     */
    override suspend fun saveNote(questionId: Int, body: String) {
        shadowCall { api.qbankNote(QbankNoteRequest(questionId = questionId, body = body)) }
    }

    override suspend fun report(
        questionId: Int,
        kind: QbankReportKind,
        claimedAnswer: Int?,
        body: String?,
    ): QbankReportResult = shadowCall {
        // kind is sent as its raw value; claimedAnswer and body pass through unchanged, nulls
        // included.
        api.qbankReport(
            QbankReportRequest(
                questionId = questionId,
                kind = kind.raw,
                claimedAnswer = claimedAnswer,
                body = body,
            ),
        )
    }
}
