package com.pelrefen.japanese.data.exam

/**
 * 题库数据来源。
 */
interface QbankSource {
    /** 题库列表。 */
    suspend fun banks(): QbankBanksHome

    /** 题库概览。 */
    suspend fun overview(bank: String): QbankOverview

    /** 拉一批题。 */
    suspend fun fetchQuestions(
        bank: String?,
        mode: QbankMode,
        section: String?,
        mondaiNo: Int?,
        paperId: Int?,
        limit: Int
    ): QbankQuestionBatch

    /** 收藏 / 错题列表。`limit` 传 null = 不限条数。 */
    suspend fun list(kind: QbankListKind, bank: String?, limit: Int?): QbankQuestionBatch

    /** 记一次作答，返回判分结果。 */
    suspend fun answer(
        sessionId: Int,
        questionId: Int,
        chosenIndex: Int,
        confidence: QbankConfidence,
        errorReason: QbankErrorReason?,
        durationMs: Int,
        mock: Boolean
    ): QbankAnswerResult

    /** 收卷。 */
    suspend fun finish(sessionId: Int, durationSec: Int): QbankFinishResult

    /** 试卷回看。 */
    suspend fun paperReview(sessionId: Int): QbankPaperReview

    /** 复习队列的各题库存量。 */
    suspend fun reviewBanks(): QbankDueBanks

    /** 有错题的题库。 */
    suspend fun wrongBanks(): QbankDueBanks

    /** 取题状态元数据。 */
    suspend fun meta(questionId: Int): QbankQuestionMeta

    /** 切换收藏，返回新状态（true=已收藏）。 */
    suspend fun toggleFavorite(questionId: Int): Boolean

    /** 保存笔记。 */
    suspend fun saveNote(questionId: Int, body: String)

    /** 纠错上报。 */
    suspend fun report(
        questionId: Int,
        kind: QbankReportKind,
        claimedAnswer: Int?,
        body: String?
    ): QbankReportResult
}
