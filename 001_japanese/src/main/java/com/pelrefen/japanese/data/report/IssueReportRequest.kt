package com.pelrefen.japanese.data.report

/**
 * Body of an issue report: [kind], [action], [result] and [env].
 */
data class IssueReportRequest(
	val kind: String,
	val action: String,
	val result: String,
	val env: IssueEnv,
)
