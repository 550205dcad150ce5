/*
 * Immutable snapshot of the grammar library screen: load status, the paged list, search text and
 * counters. Its computed properties turn those fields into entry points and labels, so the screen
 * never stores derived flags it could get out of sync.
 */
package com.pelrefen.japanese.ui.grammar

import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarOutlineSection
import com.pelrefen.japanese.data.exam.GrammarPoint

/**
 * Every field has a default, so GrammarLibraryUi() is the initial loading state with nothing
 * listed and no entry points offered.
 */
data class GrammarLibraryUi(
    val state: ExamLoadState = ExamLoadState.Loading,
    val items: List<GrammarPoint> = emptyList(),
    val hasMore: Boolean = false,
    val isLoadingMore: Boolean = false,
    val activeLevel: String? = null,
    val query: String = "",
    val isSearching: Boolean = false,
    /** 到期条数；>0 时练习入口用复习模式。 */
    val dueCount: Int = 0,
    /** 课程总数；0 时不提供课程入口。 */
    val lessonTotal: Int = 0,
    /** 未刷课数。 */
    val lessonUnlearned: Int = 0,
    /** 分段数据；为空时不可分组。 */
    val outline: List<GrammarOutlineSection> = emptyList(),
) {
    /**
     * A query of only spaces counts as no search, so the screen stays in browse mode.
     */
    val isSearchMode: Boolean get() = query.isNotBlank()
    /** 练习模式：有到期条目用复习模式，否则用学习模式。 */
    val practiceMode: String get() = if (dueCount > 0) "review" else "study"
    /** 有课程时提供课程入口。 */
    val offersLessons: Boolean get() = lessonTotal > 0
    val groupingAvailable: Boolean get() = outline.isNotEmpty()
    /** 练习副标题；选了级别时以级别开头。 */
    val practiceSubtitle: String get() = activeLevel?.let { "$it · 挖空填词" } ?: "挖空填词 · 按记忆曲线复习"
}
