/*
 * Wraps a span function that needs the question into the two-argument form of a lazy grid's span
 * callback.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pelrefen.japanese.data.exam.QbankQuestion

private class QbankAnswerSheetSpan(
    private val span: LazyGridItemSpanScope.(Int, QbankQuestion) -> GridItemSpan,
    private val items: List<QbankQuestion>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs span with the scope as receiver and looks up the question at that index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
