/*
 * Compose building blocks for an ask screen: a one-chip quick-action row, a plain notice banner, a
 * quota wall and a card that renders one AskAnswer. AnswerCard is the main path. It shows the
 * question, then either per-option breakdowns or a bulleted points list. After that come the
 * translate panel, keywords, grammar, example and advice, each only when its field has content. It
 * ends with a cost footer and a button that hands control back through onAskAnother.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.ui.exam.ExamCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Every section below is conditional on its field being non-empty or non-blank, except the
 * question line, the cost footer and the button.
 */
@Composable
private fun AnswerCard(a: AskAnswer, onAskAnother: () -> Unit) {
    ExamCard {
        // A blank native text falls back to a fixed placeholder label.
        Text("问：${a.native.ifBlank { "（原题）" }}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // When breakdowns exist, points are not listed here but still reach the translate panel
        // text below.
        if (a.option_breakdowns.isNotEmpty()) {
            OptionBreakdowns(a.option_breakdowns)
        } else {
            // 无可比选项（纯简答）：退回清单式释义
            Text("释义：", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, fontSize = 13.sp)
            a.points.forEach { p ->
                Text("  · $p", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            }
        }
        // 回译面板：回译 explanation/points
        if (a.explanation.isNotBlank() || a.points.isNotEmpty()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            TranslatePanel(english = a.native) {
                // The isNotEmpty check matters: joinToString on an empty list would still emit the
                // prefix, which is non-blank and would survive the filter.
                val points = if (a.points.isNotEmpty()) {
                    a.points.joinToString(prefix = "释义：\n", separator = "\n") { "  · $it" }
                } else {
                    ""
                }
                // Blank parts are dropped before joining, e.g. explanation "A" with points
                // ["x","y"] gives "A\n\n释义：\n  · x\n  · y", and a blank explanation leaves only
                // the points block.
                listOf(a.explanation, points).filter { it.isNotBlank() }.joinToString("\n\n")
            }
        }
        if (a.keywords.isNotEmpty()) {
            KeywordGrains(a.keywords)
        }
        if (a.grammar_points.isNotEmpty()) {
            GradedParsePanel(a.grammar_points)
        }
        if (a.example.isNotBlank()) {
            Text("例句：${a.example}", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        }
        if (a.advice.isNotBlank()) {
            Text("建议：${a.advice}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
        // Always shown, with the answer's cost_points value.
        Text("$SHANGHAI_DISCLAIMER · 约 ${a.cost_points} 点", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        // Only invokes onAskAnother; any clearing of the current answer is up to the caller.
        TextButton(
            onClick = onAskAnother,
            colors = ButtonDefaults.textButtonColors(contentColor = AppColors.accent),
        ) { Text("继续提问") }
    }
}
