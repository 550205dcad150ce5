/*
 * Waits for the view model's report to finish, then passes its success flag to done.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.QbankReportKind

private suspend fun reportAndNotify(
    viewModel: QbankPracticeViewModel,
    kind: QbankReportKind,
    qid: Int?,
    body: String,
    done: (Boolean) -> Unit,
) {
    val ok = viewModel.report(kind, qid, body)
    done(ok)
}
