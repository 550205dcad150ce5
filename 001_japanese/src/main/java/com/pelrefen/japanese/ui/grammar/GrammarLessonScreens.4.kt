/*
 * Draws one grammar lesson question as a card with a title, the prompt, an optional hint and one
 * row per option, plus an explanation note once an answer is known. All state comes from
 * GrammarStudyUi: lessonPicked sets each option's mark through lessonMark and a flag passed to
 * every row, and lessonPickedCorrect decides whether the note shows.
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
import com.pelrefen.japanese.ui.exam.OptionMark
import com.pelrefen.japanese.ui.exam.QbankOptionRow
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun LessonQuestionCard(
    ui: GrammarStudyUi, question: GrammarLessonQuestion, title: String, onPick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(question.prompt, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, lineHeight = 26.sp)
        if (question.hint.isNotEmpty()) {
            Text(question.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Rows show index + 1 but report the zero-based index through onPick, so
            // question.correct and lessonPicked both use zero-based positions.
            question.options.forEachIndexed { index, option ->
                QbankOptionRow(
                    index + 1,
                    option,
                    lessonMark(ui.lessonPicked, index, question),
                    ui.lessonPicked == null,
                    optionLabel(index),
                    { onPick(index) },
                )
            }
        }
        // Null means no answer yet, so there is no note; a wrong pick still gets the why text,
        // with a line saying it is not scored.
        ui.lessonPickedCorrect?.let { ok ->
            AnswerNote(ok, if (ok) "答对了" else "没关系，这是在学，不记分", question.why)
        }
    }
}

/**
 * Options past the sixth fall back to their one-based number, so index 6 gives "7".
 */
fun optionLabel(index: Int): String = listOf("A", "B", "C", "D", "E", "F").getOrElse(index) { "${index + 1}" }

// Marks are only shown once something has been picked: the correct options always, the wrong pick as wrong.
fun lessonMark(picked: Int?, index: Int, question: GrammarLessonQuestion): OptionMark = when {
    picked == null -> OptionMark.NONE
    // This check comes before the picked check, so a correct pick is marked CORRECT rather than
    // WRONG.
    index in question.correct -> OptionMark.CORRECT
    index == picked -> OptionMark.WRONG
    else -> OptionMark.NONE
}
