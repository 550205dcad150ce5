package com.pelrefen.japanese.ui.exam

/** 题库大厅内页导航回调集。 */
class QbankNav(
    val back: () -> Unit,
    val openBank: (kind: String, name: String) -> Unit,
    val openPractice: (QbankEntry) -> Unit,
    val openReviewBanks: (ReviewBanksKind) -> Unit,
    val openNotes: () -> Unit,
    val openPaperReview: (attemptId: Int) -> Unit,
)
