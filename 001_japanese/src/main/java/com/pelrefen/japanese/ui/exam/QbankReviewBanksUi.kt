/*
 * Holds the page state for the due-review and wrong-book bank lists and derives every piece of
 * page copy from kind, so one view model can drive both pages. The view model replaces state,
 * total and banks through copy while kind stays fixed, and each getter recomputes its text on
 * every read.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankDueBank
import com.pelrefen.japanese.data.exam.QbankListKind

/** Page copy/state for the due review + wrong book pages. */
data class QbankReviewBanksUi(
    val kind: ReviewBanksKind,
    val state: ExamLoadState = ExamLoadState.Loading,
    val total: Int = 0,
    val banks: List<QbankDueBank> = emptyList(),
) {
    val title: String get() = if (kind == ReviewBanksKind.DUE) "今日复习" else "错题本"
    val subtitle: String
        get() = if (kind == ReviewBanksKind.DUE) "今天该复习 · 按题库分开" else "做错过的题 · 按题库分开"
    val note: String
        get() = if (kind == ReviewBanksKind.DUE)
            "一屏里混着几场考试的题，脑子一直在切语境，哪个都进不去。挑一个先还" else
            "复盘的单位是一场考试。混在一起翻，翻到第三屏就不知道自己在看什么了"
    val emptyTitle: String get() = if (kind == ReviewBanksKind.DUE) "今天没有要复习的" else "还没有错题"
    val emptySubtitle: String
        get() = if (kind == ReviewBanksKind.DUE)
            "错过和蒙对的题会按遗忘曲线排回来，到点了自然出现在这里" else
            "做错的题会自动进来，订正之后自动移出——不用手动整理"
    val footnote: String
        get() = if (kind == ReviewBanksKind.DUE) "拖得最久的排在前面 — 拖越久记忆衰减越多，补起来越贵" else "错得最多的排在前面"
    /**
     * Maps the page kind onto the data-layer list kind, pairing DUE with DUE and WRONG with WRONG.
     */
    val listKind: QbankListKind get() = if (kind == ReviewBanksKind.DUE) QbankListKind.DUE else QbankListKind.WRONG

    /** Meta line of a bank row: days overdue for review, days since the latest mistake for the wrong book. */
    fun metaLabel(b: QbankDueBank): String {
        // A null overdueDays counts as zero and gets the "today" wording; 3 reads as three days
        // ago on the wrong page and three days overdue on the due page.
        val days = b.overdueDays ?: 0
        return if (kind == ReviewBanksKind.WRONG)
            if (days > 0) "最近一次是 $days 天前" else "今天错的" else
            if (days > 0) "拖了 $days 天" else "今天到期"
    }
}
