/*
 * Renders one grammar drill card in Compose and keeps no state of its own: it shows the picked
 * index the caller passes and reports taps through onPick, so it changes only when the caller
 * supplies a new picked value. A pick is judged by checking whether its index is in the question's
 * collection of correct indices.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.exam.QbankOptionRow
import com.pelrefen.japanese.ui.theme.AppSpacing

// One drill question: prompt, optional hint, the options, and the answer note once an option is picked.
@Composable
private fun DrillCard(question: GrammarLessonQuestion, picked: Int?, onPick: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        Text(
            text = question.prompt,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            lineHeight = 28.sp
        )
        // An empty hint adds no row, so the spacing stays even.
        if (question.hint.isNotEmpty()) {
            Text(
                text = question.hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Rows are numbered from one, while onPick and lessonMark get the zero-based index.
            question.options.forEachIndexed { i, option ->
                // options stay clickable only until one is picked
                QbankOptionRow(i + 1, option, lessonMark(picked, i, question), picked == null) { onPick(i) }
            }
        }
        // Nothing below the options appears until picked is non-null.
        picked?.let { p ->
            val correct = question.correct.contains(p)
            AnswerNote(
                correct,
                if (correct) {
                    // When more than one index is accepted, a correct pick gets a different
                    // message: with correct = [0, 2], picking 2 shows the first string.
                    if (question.correct.size > 1) "对了——这句不止一个能用" else "答对了"
                } else "这里不行",
                question.why
            )
        }
    }
}
