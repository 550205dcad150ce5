/*
 * Shows the answer phase of a dictation item: a verdict heading, the revealed word, and any
 * feedback from the grader. Everything comes from the caller. The outcome state is read during
 * composition, so when the grader later sets it, this screen recomposes and shows the feedback
 * card. The scope and app container are used only by that card's ask callback.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.ui.components.ErrorFeedbackCard
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Renders the answer result, the word with its reading and meaning, and the feedback card
// when the grader returned feedback.
@Composable
private fun PhaseAnswer(
    isCorrect: Boolean,
    current: Word,
    outcome: MutableState<GraderPipeline.Outcome?>,
    scope: CoroutineScope,
    app: AppContainer,
) {
    Column(
        modifier = Modifier.padding(AppSpacing.base),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both the heading text and its colour switch on isCorrect: true uses the rateGood colour,
        // false uses rateAgain.
        Text(
            text = if (isCorrect) "正确!" else "不正确",
            style = AppFont.heading.copy(
                color = if (isCorrect) AppColors.rateGood else AppColors.rateAgain,
            ),
        )
        Spacer(Modifier.height(AppSpacing.md))

        // Reveal the word + meaning
        Text(
            text = current.kanji ?: current.kana,
            style = AppFont.jpTitle.copy(fontSize = 32.sp),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        // This code only checks readingIfDistinct for null and never prints its value; the line
        // shown beneath the title is current.kana.
        if (current.readingIfDistinct != null) {
            Text(
                text = current.kana,
                style = AppFont.jpKana,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            text = current.primaryMeaning,
            style = AppFont.body.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )

        // This reads outcome.value inside composition, which subscribes the composable to that
        // state. If the outcome or its feedback is null, nothing is drawn below the meaning.
        outcome.value?.feedback?.let { feedback ->
            Spacer(Modifier.height(AppSpacing.md))
            HorizontalDivider(color = AppColors.rateAgainBd.copy(alpha = 0.3f))
            Spacer(Modifier.height(AppSpacing.sm))
            // onAsk launches feedbackPipeline.ask in the caller's scope, so the call runs outside
            // composition and is cancelled along with that scope. Its result is not used here.
            ErrorFeedbackCard(
                feedback = feedback,
                onAsk = {
                    scope.launch { app.feedbackPipeline.ask(current) }
                },
            )
        }
    }
}
