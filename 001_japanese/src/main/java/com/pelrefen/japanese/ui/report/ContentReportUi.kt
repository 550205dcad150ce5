/*
 * Holds the immutable state of the content report screen: load state, report metadata, available
 * kinds, the user's chosen reasons, note and picks, and submission progress, receipt or error. The
 * defaults describe a loading screen with nothing chosen.
 */
package com.pelrefen.japanese.ui.report

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.report.ContentReportKind
import com.pelrefen.japanese.data.report.ContentReportMeta
import com.pelrefen.japanese.data.report.ContentReportReceipt

/**
 * Screen state for the content report flow.
 */
data class ContentReportUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    val meta: ContentReportMeta? = null,
    val kindLabels: List<ContentReportKind> = emptyList(),
    /** Selected reason codes. */
    val selected: Set<String> = emptySet(),
    /** Free-text note. */
    val body: String = "",
    val claimed: String = "",
    /** Index of the picked example, or null. */
    val pickedExample: Int? = null,
    /** Index of the picked token, or null. */
    val pickedToken: Int? = null,
    val submitting: Boolean = false,
    /** Receipt of the submitted report, or null. */
    val receipt: ContentReportReceipt? = null,
    val error: String? = null,
) {
    /**
     * False when meta is null; otherwise it mirrors meta.isReported.
     */
    val isReported: Boolean get() = meta?.isReported == true
}
