package com.pelrefen.japanese.ui.report

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.report.IssueFieldLabels
import com.pelrefen.japanese.data.report.IssueKind
import com.pelrefen.japanese.data.report.IssueReceipt
import com.pelrefen.japanese.data.report.MyReport
import com.pelrefen.japanese.data.report.ReportBoardRow
import com.pelrefen.japanese.data.report.ReportSummary

/** 「报错 / 提建议」页的界面状态。 */
data class ReportCenterUi(
    val tab: ReportTab = ReportTab.MINE,
    val state: ExamLoadState = ExamLoadState.Loading,
    val summary: ReportSummary = ReportSummary(),
    val items: List<MyReport> = emptyList(),
    val board: List<ReportBoardRow> = emptyList(),
    val boardLoaded: Boolean = false,
    val boardDays: Int = 30,
    val kind: IssueKind = IssueKind.BUG,
    val action: String = "",
    val result: String = "",
    val issueError: String? = null,
    val submitting: Boolean = false,
    val done: IssueReceipt? = null,
) {
    /** 多行字段名与按钮文案，随 kind 切换。 */
    val labels: IssueFieldLabels
        get() = IssueFieldLabels.of(kind)
}
