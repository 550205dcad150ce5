/*
 * Sends content reports and issue feedback to the report API, with every response unwrapped by
 * shadowCall. Absent list or map fields in a response become empty collections.
 */
package com.pelrefen.japanese.data.report

import com.pelrefen.japanese.data.listen.shadowCall
import java.util.concurrent.CancellationException

/**
 * 报告仓库：内容举报与功能问题反馈的网络入口，所有请求经 shadowCall 解包。
 */
object ReportRepository : ReportSource {
    /**
     * A getter rather than a stored value, so ReportApiClient.api is read again on every call.
     */
    private val api get() = ReportApiClient.api

    override suspend fun contentMeta(target: ContentReportTarget): ContentReportMeta =
        shadowCall { api.contentMeta(target.metaQuery) }

    override suspend fun submitContent(
        target: ContentReportTarget, kinds: List<String>, body: String, claim: ContentReportClaim?
    ): ContentReportReceipt = shadowCall {
        // The request body is assembled by ContentReportRequest.build from the target, the chosen
        // kinds, the text and the optional claim.
        api.submitContent(ContentReportRequest.build(target, kinds, body, claim))
    }

    // issue-meta 只取 kind→label 映射，缺失时返回空表
    override suspend fun issueKinds(): Map<String, String> =
        shadowCall { api.issueMeta() }.kindLabels ?: emptyMap()

    override suspend fun submitIssue(kind: IssueKind, action: String, result: String, env: IssueEnv): IssueReceipt =
        shadowCall { api.submitIssue(IssueReportRequest(kind.raw, action, result, env)) }

    override suspend fun summary(): ReportSummary = shadowCall { api.summary() }

    override suspend fun mine(limit: Int): List<MyReport> =
        shadowCall { api.mine(limit) }.items ?: emptyList()

    override suspend fun board(days: Int): ReportBoard = shadowCall { api.board(days) }

    override suspend fun markRepliesRead() {
        // Cancellation is caught before the general Exception and rethrown, so a cancelled
        // coroutine still stops; any other failure is ignored.
        try { shadowCall { api.markRead() } } catch (e: CancellationException) { throw e } catch (e: Exception) { /* 已读标记失败不阻断 */ }
    }
}
