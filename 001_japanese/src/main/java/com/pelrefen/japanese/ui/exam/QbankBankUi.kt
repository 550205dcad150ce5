/*
 * Immutable state for a question-bank screen, deriving the priority list, its heading pair and the
 * visible papers from the loaded overview; all are empty or default while overview is null.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankOverview
import com.pelrefen.japanese.data.exam.QbankPaper
import com.pelrefen.japanese.data.exam.QbankPriorityItem

data class QbankBankUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    val overview: QbankOverview? = null,
    val title: String = "",
    val pickingMock: Boolean = false,
    val showAllPapers: Boolean = false,
) {
    val priority: List<QbankPriorityItem> get() = overview?.priority.orEmpty().take(5)
    /**
     * The pair is heading then subtitle; any basis other than "crowd" or "mine" falls back to
     * practice by type.
     */
    val priorityTitle: Pair<String, String> get() = when (overview?.priorityBasis) {
        "crowd" -> "先攻哪儿" to "按每组丢分排，不是按难度"
        "mine" -> "先攻哪儿" to "按你自己错得最多的排"
        else -> "按题型练" to "这个库还没有全站作答数据"
    }
    val visiblePapers: List<QbankPaper>
        get() {
            val papers = overview?.papers.orEmpty()
            // The collapsed view shows at most eight papers, the same limit hasMorePapers checks.
            return if (showAllPapers) papers else papers.take(8)
        }
    val hasMorePapers: Boolean
        get() = overview?.papers.orEmpty().size > 8
}
