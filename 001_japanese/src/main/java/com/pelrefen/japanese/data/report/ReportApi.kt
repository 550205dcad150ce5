/*
 * Retrofit suspend endpoints for content feedback, issue suggestions and the user's report list,
 * leaderboard and read state. Each one returns its payload inside a ShadowEnvelope. The meta calls
 * fetch form options ahead of the matching submit POST.
 */
package com.pelrefen.japanese.data.report

import com.pelrefen.japanese.data.listen.ShadowEnvelope
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** 反馈/举报 API。 */
interface ReportApi {

    // —— 内容反馈（content-report）——
    @GET("api/client/content-report/meta")
    suspend fun contentMeta(@QueryMap query: Map<String, String>): ShadowEnvelope<ContentReportMeta>

    @POST("api/client/content-report/")
    suspend fun submitContent(@Body body: ContentReportRequest): ShadowEnvelope<ContentReportReceipt>

    // —— 反馈建议（issue-report）——
    @GET("api/client/issue-report/meta")
    suspend fun issueMeta(): ShadowEnvelope<IssueKindLabels>

    @POST("api/client/issue-report/")
    suspend fun submitIssue(@Body body: IssueReportRequest): ShadowEnvelope<IssueReceipt>

    // —— 我的问题单 / 积分榜 / 已读 ——
    @GET("api/client/reports/summary")
    suspend fun summary(): ShadowEnvelope<ReportSummary>

    /**
     * The limit is appended as a query parameter, so mine(20) requests
     * api/client/reports/mine?limit=20.
     */
    @GET("api/client/reports/mine")
    suspend fun mine(@Query("limit") limit: Int): ShadowEnvelope<MyReportsPage>

    @GET("api/client/reports/board")
    suspend fun board(@Query("days") days: Int): ShadowEnvelope<ReportBoard>

    /**
     * The body defaults to an empty map, so callers can call markRead() with no arguments.
     */
    @POST("api/client/reports/read")
    suspend fun markRead(@Body body: Map<String, String> = emptyMap()): ShadowEnvelope<ReportReadAck>
}
