/*
 * Declares the exam endpoints as suspend Retrofit calls, grouped into question bank, ask, writing,
 * grammar knowledge base and grammar card SRS. Callers unwrap ShadowEnvelope for most results and
 * receive the grammar list, detail and search models directly. Nullable @Query arguments are
 * dropped from the URL when null, so optional filters default to sending nothing. Several delete
 * and export calls use POST with an empty map body by default.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.ShadowEnvelope

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * exam 相关接口：qbank 题库、ask（AI 日语助手）、writing（写作批改）、grammar（文法）。
 *
 * - 大多数接口返回 {ok,data} 外壳，由泛型 ShadowEnvelope 拆包。
 * - grammar 的 list/detail/search 不带外壳，直接返回模型；/srs 接口仍走 ShadowEnvelope。
 */
interface ExamApi {
    // ---- 题库 ----
    @GET("api/client/qbank/banks") suspend fun qbankBanks(): ShadowEnvelope<QbankBanksHome>

    /**
     * The bank parameter is non-null, so it is always sent as a query value.
     */
    @GET("api/client/qbank/overview") suspend fun qbankOverview(@Query("bank") bank: String): ShadowEnvelope<QbankOverview>

    /**
     * Only mode and limit are always sent. For example, qbankQuestions("m", 20) produces just
     * mode=m and limit=20, because the null bank, section, mondai_no and paper_id are omitted.
     */
    @GET("api/client/qbank/questions") suspend fun qbankQuestions(
        @Query("mode") mode: String, @Query("limit") limit: Int,
        @Query("bank") bank: String? = null, @Query("section") section: String? = null,
        @Query("mondai_no") mondaiNo: Int? = null, @Query("paper_id") paperId: Int? = null,
    ): ShadowEnvelope<QbankQuestionBatch>

    /**
     * With no arguments, both bank and limit are left out of the request.
     */
    @GET("api/client/qbank/wrong") suspend fun qbankWrong(
        @Query("bank") bank: String? = null, @Query("limit") limit: Int? = null,
    ): ShadowEnvelope<QbankQuestionBatch>

    /**
     * Takes the same optional filters as qbankWrong and returns the same batch type.
     */
    @GET("api/client/qbank/review/due") suspend fun qbankDue(
        @Query("bank") bank: String? = null, @Query("limit") limit: Int? = null,
    ): ShadowEnvelope<QbankQuestionBatch>

    /**
     * Takes no parameters and reuses QbankQuestionBatch, so the same question-list handling serves
     * favorites and notes.
     */
    @GET("api/client/qbank/favorites") suspend fun qbankFavorites(): ShadowEnvelope<QbankQuestionBatch>

    @GET("api/client/qbank/notes") suspend fun qbankNotes(): ShadowEnvelope<QbankQuestionBatch>

    @POST("api/client/qbank/answer") suspend fun qbankAnswer(@Body body: QbankAnswerRequest): ShadowEnvelope<QbankAnswerResult>

    @POST("api/client/qbank/session/finish") suspend fun qbankFinish(@Body body: QbankFinishRequest): ShadowEnvelope<QbankFinishResult>

    /**
     * The session id is placed in the path, not sent as a query value.
     */
    @GET("api/client/qbank/session/{sid}/review") suspend fun qbankPaperReview(@Path("sid") sessionId: Int): ShadowEnvelope<QbankPaperReview>

    /**
     * Returns the same QbankDueBanks type as qbankWrongBanks, though it uses a different path.
     */
    @GET("api/client/qbank/review/banks") suspend fun qbankReviewBanks(): ShadowEnvelope<QbankDueBanks>

    @GET("api/client/qbank/wrong/banks") suspend fun qbankWrongBanks(): ShadowEnvelope<QbankDueBanks>

    /**
     * The question id is taken from the path.
     */
    @GET("api/client/qbank/meta/{qid}") suspend fun qbankMeta(@Path("qid") questionId: Int): ShadowEnvelope<QbankQuestionMeta>

    @POST("api/client/qbank/favorite") suspend fun qbankFavorite(@Body body: QbankQuestionRequest): ShadowEnvelope<QbankFavoriteResult>

    @POST("api/client/qbank/note") suspend fun qbankNote(@Body body: QbankNoteRequest): ShadowEnvelope<QbankNoteResult>

    @POST("api/client/qbank/report") suspend fun qbankReport(@Body body: QbankReportRequest): ShadowEnvelope<QbankReportResult>

    // ---- AI 日语助手 ----
    @GET("api/client/ask/status") suspend fun askStatus(): ShadowEnvelope<AskStatus>

    @POST("api/client/ask/submit") suspend fun askSubmit(@Body body: AskSubmitRequest): ShadowEnvelope<AskAnswer>

    /**
     * Pages are requested by number only, with no page-size parameter.
     */
    @GET("api/client/ask/history") suspend fun askHistory(@Query("page") page: Int): ShadowEnvelope<AskHistoryPage>

    @POST("api/client/ask/story") suspend fun askStory(@Body body: StoryRequest): ShadowEnvelope<StoryResult>

    /**
     * Deletion is a POST carrying the id in the path and an empty map as the body by default.
     * DeletedResult.deleted may be null when the field is absent.
     */
    @POST("api/client/ask/{id}/delete") suspend fun askDelete(
        @Path("id") conversationId: String, @Body body: Map<String, String> = emptyMap(),
    ): ShadowEnvelope<DeletedResult>

    // ---- 写作批改 ----
    @GET("api/client/writing/status") suspend fun writingStatus(): ShadowEnvelope<WritingStatus>

    @POST("api/client/writing/submit") suspend fun writingSubmit(@Body body: WritingSubmitRequest): ShadowEnvelope<WritingSubmission>

    @GET("api/client/writing/history") suspend fun writingHistory(@Query("page") page: Int): ShadowEnvelope<WritingHistoryPage>

    /**
     * Returns the same WritingSubmission type that writingSubmit yields.
     */
    @GET("api/client/writing/{id}") suspend fun writingDetail(@Path("id") id: Int): ShadowEnvelope<WritingSubmission>

    /**
     * The body defaults to an empty map, so callers pass only the id.
     */
    @POST("api/client/writing/{id}/export") suspend fun writingExport(
        @Path("id") id: Int, @Body body: Map<String, String> = emptyMap(),
    ): ShadowEnvelope<WritingExport>

    /**
     * Mirrors askDelete but takes a numeric id.
     */
    @POST("api/client/writing/{id}/delete") suspend fun writingDelete(
        @Path("id") id: Int, @Body body: Map<String, String> = emptyMap(),
    ): ShadowEnvelope<DeletedResult>

    // ---- 文法知识库（/api/grammar）----
    // 非 {ok,data} 外壳，直接返回模型。
    @GET("api/grammar/list") suspend fun grammarList(
        @Query("level") level: String?,
        @Query("page") page: Int, @Query("per_page") perPage: Int,
    ): GrammarListPage

    /**
     * There is no envelope here. Because the return type is the model itself, a non-2xx response
     * raises Retrofit's HttpException instead of returning a value.
     */
    @GET("api/grammar/{id}") suspend fun grammarDetail(@Path("id") id: Int): GrammarPoint

    /**
     * Both q and limit are required and always sent.
     */
    @GET("api/grammar/search") suspend fun grammarSearch(
        @Query("q") q: String, @Query("limit") limit: Int,
    ): GrammarSearchResult

    // ---- 文法卡片 SRS ----
    @GET("api/client/grammar/srs/overview") suspend fun grammarSrsOverview(): ShadowEnvelope<GrammarSrsOverview>

    /**
     * A null level leaves the level filter out of the request; limit is always sent.
     */
    @GET("api/client/grammar/srs/queue") suspend fun grammarSrsQueue(
        @Query("level") level: String?, @Query("limit") limit: Int,
    ): ShadowEnvelope<GrammarCardBatch>

    /**
     * Has the same parameters and batch type as grammarSrsQueue but hits the review path.
     */
    @GET("api/client/grammar/srs/review") suspend fun grammarSrsReview(
        @Query("level") level: String?, @Query("limit") limit: Int,
    ): ShadowEnvelope<GrammarCardBatch>

    @POST("api/client/grammar/srs/rate") suspend fun grammarSrsRate(@Body body: GrammarRateRequest): ShadowEnvelope<GrammarRateResult>

}
