/*
 * Draws the current step of a grammar lesson as a scrolling content area above a pinned advance
 * button. All progress lives in GrammarStudyUi and the view model: the view reads lessonStep,
 * currentLessonQuestion and canAdvanceLesson from ui, and sends answer taps to answerSelected and
 * button taps to advanceLesson. The only local state is the translations toggle and the scroll
 * position, both keyed so they reset when the lesson or step changes. The screen moves forward
 * only when a new ui value arrives and recomposes it.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.GrammarLesson
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Sequential study view for a grammar lesson:
 * intro -> contrast -> quiz questions.
 */
@Composable
fun GrammarLessonView(
    ui: GrammarStudyUi,
    lesson: GrammarLesson,
    viewModel: GrammarStudyViewModel
) {
    // Translations toggle; resets on every new lesson.
    val showTranslations = remember(lesson.grammarId) { mutableStateOf(false) }
    // Fresh scroll state per step so moving to the next section starts at the top
    // (otherwise a scrolled position carries over and pushes the new content off-screen).
    val scroll = key(lesson.grammarId, ui.lessonStep) { rememberScrollState() }

    // The inner column's weight gives it whatever height remains after the divider and button box
    // are measured, so a long step scrolls instead of pushing the button off the screen.
    Column(modifier = Modifier.fillMaxSize()) {
        // Lesson content scrolls; the advance button stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
        ) {
            LessonHeader(ui, lesson)

            // The step is bound to a local so the Question branch can read its index after the
            // smart cast.
            when (val step = ui.lessonStep) {
                LessonStep.Intro -> IntroStep(
                    lesson = lesson,
                    showTranslations = showTranslations.value,
                    onShowTranslations = { showTranslations.value = true }
                )

                LessonStep.Contrast -> ContrastStep(lesson)

                is LessonStep.Question -> {
                    val question = ui.currentLessonQuestion
                    // If ui has no current question while on a Question step, this branch draws
                    // nothing and only the header, spacer and button remain.
                    if (question != null) {
                        // The title is built from the step's index together with the lesson's
                        // total question count, both passed explicitly rather than read from the
                        // question.
                        val quizTitle = quizTitle(ui, step.index, lesson.questions.size)
                        LessonQuestionCard(
                            ui = ui,
                            question = question,
                            title = quizTitle,
                            onSelect = { index -> viewModel.answerSelected(index) }
                        )
                    }
                }
            }

            // Trailing space so the last content does not sit flush against the divider when
            // scrolled to the bottom.
            Spacer(Modifier.height(AppSpacing.xl))
        }

        HorizontalDivider()
        // Advance / completion button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(AppSpacing.base)
        ) {
            // One flag drives both the colour and whether clicks are accepted, so a greyed button
            // never calls advanceLesson.
            val enabled = ui.canAdvanceLesson
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppRadius.md))
                    .background(if (enabled) AppColors.primary else AppColors.textSecondary)
                    .clickable(enabled = enabled) { viewModel.advanceLesson() }
                    .padding(vertical = AppSpacing.md),
                contentAlignment = Alignment.Center
            ) {
                // The label is derived from ui alone, so it follows the step without any state
                // held in this view.
                Text(
                    text = advanceLabel(ui),
                    color = Color.White,
                    fontSize = 16.sp
                )
            }
        }
    }
}
