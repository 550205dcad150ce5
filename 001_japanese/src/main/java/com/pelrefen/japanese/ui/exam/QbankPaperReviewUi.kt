/*
 * Holds one paper's review state and derives the visible questions from the chosen filter, plus
 * whether any of them is still collapsed.
 */
package com.pelrefen.japanese.ui.exam

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankPaperReview
import com.pelrefen.japanese.data.exam.QbankQuestion

/**
 * 卷胶囊内复盘态。
 *
 * @property expanded 已展开的题号。
 */
data class QbankPaperReviewUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    /** 整卷回包；未取到时为 null。 */
    val review: QbankPaperReview? = null,
    val filter: PaperReviewFilter = PaperReviewFilter.WRONG_AND_BLANK,
    val expanded: Set<Int> = emptySet(),
) {
    /** 列表按筛选裁过的题。 */
    val shown: List<QbankQuestion>
        get() {
            // With no review, shown is empty, so anyCollapsed is false.
            val all = review?.questionList ?: return emptyList()
            return when (filter) {
                PaperReviewFilter.ALL -> all
                PaperReviewFilter.WRONG_ONLY -> all.filter { it.state == "wrong" }
                // Any state other than "right" passes, including blank or unrecognised values.
                PaperReviewFilter.WRONG_AND_BLANK -> all.filter { it.state != "right" }
            }
        }

    /** 是否还有未展开的题。 */
    val anyCollapsed: Boolean get() = shown.any { it.id !in expanded }
}
