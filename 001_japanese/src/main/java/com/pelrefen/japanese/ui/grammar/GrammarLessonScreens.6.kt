/*
 * Renders a grammar lesson's explanation as a vertical stack: meaning always, usage only when the
 * lesson's hasUsage flag is set, and mistakes only when that list is non-empty. One flag sets card
 * styling for every block.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Draws a full-width card holding a small muted title above the content the caller supplies.
 */
@Composable
private fun LessonSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard()
            .padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // Content runs in this column's scope, so its children get the same md spacing as the
        // title.
        content()
    }
}

/**
 * emphasizeMeaning feeds asCard for all three blocks, so false changes usage and mistakes too, not
 * only meaning.
 */
@Composable
fun GrammarExplanationView(
    lesson: GrammarLesson,
    emphasizeMeaning: Boolean = true
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        ExplanationBlock(asCard = emphasizeMeaning) {
            // Passes this block's receiver scope along so the helper emits into it.
            explanationMeaning(lesson, this)
        }

        if (lesson.hasUsage) {
            ExplanationBlock(asCard = emphasizeMeaning) {
                explanationUsage(lesson, this)
            }
        }

        // An empty mistakes list skips the block entirely and leaves no gap.
        if (lesson.mistakes.isNotEmpty()) {
            ExplanationBlock(asCard = emphasizeMeaning) {
                explanationMistakes(lesson, this)
            }
        }
    }
}
