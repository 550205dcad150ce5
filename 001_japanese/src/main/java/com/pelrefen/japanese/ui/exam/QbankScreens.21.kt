/*
 * Composable pieces of a quiz-bank result screen, each an extension on ColumnScope so it stacks
 * into the caller's column. All three read one QbankFinishResult. The hero picks its headline by
 * isMock, the rows list per-band counts plus an optional recoverable note, and the advice shows
 * the result's text unchanged. Hero text is hard-coded white, unlike the theme colors used by the
 * rows and advice, and its blank count comes from the caller rather than from the result.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankFinishResult
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// --- result components --------------------------------------------------

/** 结果页分段行 —— 各段题数，外加可补回来的题数。 */
@Composable
private fun ColumnScope.QbankResultRows(rows: List<Pair<String, Int>>, result: QbankFinishResult) {
    // Dividers go only between rows: with 3 rows, i=0 and i=1 get one and the last gets none, so
    // an empty list draws nothing here.
    rows.forEachIndexed { i, (band, n) ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            QbankBandTag(band)
            // The weighted spacer pushes the count to the row's right end.
            Spacer(Modifier.weight(1f))
            Text("$n 题", color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)
        }
        if (i < rows.size - 1) HorizontalDivider()
    }
    // The note shows only when the loss map has a "recoverable" entry above zero; a null map, a
    // missing key or 0 all hide it. Its divider still draws when rows is empty.
    val recoverable = result.loss?.get("recoverable")?.takeIf { it > 0 }
    if (recoverable != null) {
        HorizontalDivider()
        Text(
            "其中 $recoverable 题是可以补回来的",
            modifier = Modifier.padding(vertical = AppSpacing.sm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppFont.caption,
        )
    }
}

/**
 * 结果页 hero —— 模拟考显示正确率，其余显示掌握度。
 */
@Composable
private fun ColumnScope.QbankResultHero(result: QbankFinishResult, blank: Int) {
    // Mock exams lead with accuracy, while practice leads with mastery, which counts only answers
    // that were both sure and correct.
    if (result.isMock) {
        Text("${result.accuracyPct}%", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text("这一场的正确率", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        Text("答对 ${result.correctCount} / 做了 ${result.answeredCount} 题",
            color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    } else {
        Text("${result.masteryPct}%", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text("掌握度", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        Text("${result.solidCount} / ${result.answeredCount} 题是「确定且答对」",
            color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
    // The middle stat differs by mode: mock shows the caller's blank count, practice repeats
    // accuracy. A null duration shows as 0s.
    ExamStatTriple(
        listOf(
            "${result.correctCount}/${result.answeredCount}" to "答对",
            if (result.isMock) "$blank" to "空着没答" else "${result.accuracyPct}%" to "正确率",
            "${result.durationSec ?: 0}s" to "用时",
        ),
    )
    if (result.isMock) {
        Text(
            "模拟考不问「有把握吗」，所以这一场不计入掌握度。错的和蒙的照样进了复习队列。",
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    } else {
        val accuracy = result.accuracy ?: 0.0
        val mastery = result.mastery ?: 0.0
        // Accuracy above mastery means some correct answers were not solid; for example, 8 correct
        // with 6 solid shows 2. Nulls become 0.0, so a missing mastery with any accuracy also
        // shows the note.
        if (accuracy > mastery) {
            Text(
                "有 ${result.correctCount - result.solidCount} 题是蒙对或犹豫对的。它们照样会进复习队列——蒙对不算掌握。",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 结果页 advice。 */
@Composable
private fun ColumnScope.QbankResultAdvice(result: QbankFinishResult) {
    // Advice renders as given, with no fallback for empty text.
    Text(result.advice, color = MaterialTheme.colorScheme.onSurface, lineHeight = 22.sp, style = AppFont.body)
}
