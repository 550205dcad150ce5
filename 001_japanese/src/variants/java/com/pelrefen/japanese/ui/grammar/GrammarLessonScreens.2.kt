/*
 * Builds the Compose pieces of a grammar lesson: a header with level, cluster and progress, an
 * intro step whose example translations start hidden, and a contrast step. quizTitle and
 * advanceLabel turn GrammarStudyUi fields into the Chinese quiz heading and advance-button text.
 * The composables only read their inputs, and the translation toggle arrives as a flag plus
 * callback, so the caller owns and flips that state.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.ui.listen.LevelBadge
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * index is zero-based and shown plus one: index 2 with total 5 gives "小测 3 / 5", and once
 * lessonAnswered is above zero the lessonRight count is appended.
 */
private fun quizTitle(
    ui: GrammarStudyUi,
    index: Int,
    total: Int
): String {
    val base = "小测 ${index + 1} / ${total}"
    return if (ui.lessonAnswered > 0) {
        "$base · 已答对 ${ui.lessonRight}"
    } else {
        base
    }
}

private fun advanceLabel(ui: GrammarStudyUi): String {
    // Branch order matters: canAdvanceLesson is checked first, so an unanswered last step still
    // asks for a choice, and the last-step check comes before Intro, so an intro that is also the
    // last step gets the finishing label.
    return when {
        !ui.canAdvanceLesson -> "先选一个"
        ui.isLastLessonStep -> {
            // In lessonOnly mode no practice follows, so the label only marks the lesson as
            // viewed.
            if (ui.lessonOnly) "看完了" else "学完了，开始练习"
        }
        ui.lessonStep == LessonStep.Intro -> "看懂了，继续"
        else -> "继续"
    }
}

@Composable
private fun LessonHeader(
    ui: GrammarStudyUi,
    lesson: GrammarLesson
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge is skipped for an empty level rather than showing a blank one.
        if (lesson.level.isNotEmpty()) {
            LevelBadge(level = lesson.level)
        }
        // weight(1f) gives this text the leftover width and maxLines = 1 keeps it on one line, so
        // the progress text on the right keeps its space.
        Text(
            text = "${lesson.functionName} · ${lesson.clusterName}",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1
        )
        // lessonIndex is zero-based: index 0 in a queue of 3 shows "1 / 3"; lessonOnly mode shows
        // a fixed label instead of a queue position.
        Text(
            text = if (ui.lessonOnly) {
                "这一课"
            } else {
                "新语法 ${ui.lessonIndex + 1} / ${ui.lessonQueue.size}"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun IntroStep(
    lesson: GrammarLesson,
    showTranslations: Boolean,
    onShowTranslations: () -> Unit
) {
    Text(
        text = lesson.nameJa,
        modifier = Modifier.padding(horizontal = AppSpacing.xs),
        color = AppColors.primaryDark,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold
    )

    // With no examples the whole section is left out, but the explanation below still renders.
    if (lesson.examples.isNotEmpty()) {
        LessonSection("先看两句，猜猜它是什么意思") {
            // Until the caller sets showTranslations, only Japanese lines appear; the button just
            // calls onShowTranslations.
            if (!showTranslations) {
                Text(
                    text = "例句翻译默认先收起来，看完句子再点一下。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
                OutlinedButton(
                    onClick = onShowTranslations,
                    border = BorderStroke(1.dp, AppColors.outline),
                    contentPadding = PaddingValues(
                        horizontal = AppSpacing.sm,
                        vertical = AppSpacing.xs
                    )
                ) {
                    Text("显示中文意思")
                }
                lesson.examples.take(2).forEach { ex ->
                    Text(
                        text = ex.ja,
                        color = AppColors.bodyOnCard,
                        fontSize = 15.sp,
                        lineHeight = 23.sp
                    )
                }
                // Only two examples are listed, so with 5 examples this reads "…还有 3 句".
                if (lesson.examples.size > 2) {
                    Text(
                        text = "…还有 ${lesson.examples.size - 2} 句",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            } else {
                // The revealed branch also shows just the first two, each Japanese line paired
                // with its zh translation.
                lesson.examples.take(2).forEach { ex ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = ex.ja,
                            color = AppColors.bodyOnCard,
                            fontSize = 16.sp,
                            lineHeight = 24.sp
                        )
                        Text(
                            text = ex.zh,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
    }

    GrammarExplanationView(lesson = lesson)
}

@Composable
private fun ContrastStep(lesson: GrammarLesson) {
    LessonSection("和学过的比一比") {
        // Only notes containing "线索词" are listed; if none match, the section is still drawn but
        // holds no notes.
        lesson.usageNotes.filter { it.contains("线索词") }.forEach { note ->
            Text(text = note, color = AppColors.bodyOnCard, fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}
