/*
 * Renders one question-and-answer card: a row with the question and an optional image-count note,
 * a divider, then a row with the answer and a button for asking again. Style-contrast questions
 * get special handling in both rows, using StyleContrastTemplate to detect them, extract their
 * input and parse their answer.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.ui.components.MarkdownText
import com.pelrefen.japanese.ui.exam.ExamSecondaryButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Stateless: everything comes from the AskAnswer, and the only action is handing the button click
 * to onAskAnother.
 */
@Composable
private fun ColumnScope.AnswerCardContent(a: AskAnswer, onAskAnother: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        Row(verticalAlignment = Alignment.Top) {
            BubbleTag("问", AppColors.primary)
            Spacer(modifier = Modifier.width(AppSpacing.sm))
            Column {
                // A style-contrast question shows a fixed prefix plus the text from
                // StyleContrastTemplate.inputOf instead of the raw question; any other question is
                // shown as is, with null shown as empty text.
                Text(
                    if (StyleContrastTemplate.isStyleContrastQuestion(a.question))
                        "语体对比：${StyleContrastTemplate.inputOf(a.question)}"
                    else a.question ?: "",
                    style = AppFont.body,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // A null imageCount counts as zero, so the note appears only for a positive count.
                if ((a.imageCount ?: 0) > 0) {
                    Text(
                        "（附了 ${a.imageCount} 张图）",
                        color = AppColors.textPlaceholder,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.Top) {
            BubbleTag("妆", AppColors.trapText)
            Spacer(modifier = Modifier.width(AppSpacing.sm))
            // The answer is parsed only when the question passes the style-contrast check;
            // otherwise contrast stays null.
            val contrast = if (StyleContrastTemplate.isStyleContrastQuestion(a.question)) {
                StyleContrastTemplate.parse(a.answer)
            } else {
                null
            }
            // A null contrast, from either a plain question or a failed parse, falls back to
            // Markdown rendering of the raw answer, with a null answer shown as empty.
            if (contrast != null) {
                StyleContrastAnswer(
                    contrast,
                    StyleContrastTemplate.inputOf(a.question),
                )
            } else {
                MarkdownText(
                    a.answer ?: "",
                    style = AppFont.body.copy(lineHeight = 23.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        ExamSecondaryButton("再问一个", onAskAnother)
    }
}
