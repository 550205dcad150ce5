/*
 * Builds a result-card action row that passes the finished session's id to a review callback, with
 * subtitle wording that differs for mock exams.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelrefen.japanese.data.exam.QbankFinishResult

// Answer-review row of the result card; opens the review of session sid.
@Composable
private fun ColumnScope.reviewAnswersRow(result: QbankFinishResult, onReview: (Int) -> Unit, sid: Int) {
    // The click lambda is remembered per onReview and sid, so recompositions reuse the same
    // instance until either one changes; mock results get a subtitle saying answers stayed hidden
    // for the whole session.
    ExamActionRow(
        icon = Icons.Filled.FormatListBulleted,
        title = "逐题看答案和解析",
        subtitle = if (result.isMock) "刚才整场都没显示答案，现在一次看完" else "对着解析过一遍，错的才留得住",
        onClick = remember(onReview, sid) { { onReview(sid) } },
    )
}
