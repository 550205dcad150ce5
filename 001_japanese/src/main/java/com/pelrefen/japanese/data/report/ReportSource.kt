/*
 * What the report screens need from the report backend; ReportRepository is the network one.
 */
package com.pelrefen.japanese.data.report

interface ReportSource {
    suspend fun contentMeta(target: ContentReportTarget): ContentReportMeta

    suspend fun submitContent(
        target: ContentReportTarget, kinds: List<String>, body: String, claim: ContentReportClaim?
    ): ContentReportReceipt

    suspend fun issueKinds(): Map<String, String>

    suspend fun submitIssue(kind: IssueKind, action: String, result: String, env: IssueEnv): IssueReceipt

    suspend fun summary(): ReportSummary

    suspend fun mine(limit: Int): List<MyReport>

    suspend fun board(days: Int): ReportBoard

    suspend fun markRepliesRead()
}
