/*
 * Helpers for a listening quiz screen, all driven by Compose state holders that the caller owns
 * and passes in. Top-bar pieces show the question position and running correct and incorrect
 * tallies, and a speed chip shows the playback rate that onSpeedSelected sets. Tapping an option
 * reveals the answer at once and launches the clock submission and the grading. onAdvance then
 * either resets the per-question state for the next word or, after the last word, finishes the
 * session and marks it complete.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.PracticeSessionClock
import com.pelrefen.japanese.ui.components.StudyCounterText
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Releases the listening session when the screen leaves the composition.
private fun DisposableEffectScope.sessionDisposeEffect(
    app: AppContainer,
    sessionClock: PracticeSessionClock
): DisposableEffectResult =
    onDispose {
        releaseListeningSession(app, sessionClock)
    }

@Composable
private fun backButton(navController: NavController) {
    // Popping the back stack takes this screen out of composition.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun RowScope.topBarCounter(
    wordDetailsState: MutableState<List<WordDetail>>,
    currentIndexState: MutableIntState
) {
    // The counter is hidden until words have loaded; the index is zero-based, so index 0 of 10
    // words shows as 1 of 10.
    if (wordDetailsState.value.isNotEmpty()) {
        StudyCounterText(
            current = currentIndexState.intValue + 1,
            total = wordDetailsState.value.size,
            modifier = Modifier.padding(end = AppSpacing.base)
        )
    }
}

@Composable
private fun correctCountLabel(correctCountState: MutableIntState) {
    // Reading intValue here makes the label recompose whenever grading changes the tally.
    Text(
        text = "✓ ${correctCountState.intValue}",
        style = AppFont.caption.copy(color = AppColors.rateGood, fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = AppSpacing.xs)
    )
}

@Composable
private fun incorrectCountLabel(incorrectCountState: MutableIntState) {
    Text(
        text = "✗ ${incorrectCountState.intValue}",
        style = AppFont.caption.copy(color = AppColors.rateAgain, fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = AppSpacing.xs)
    )
}

private fun onSpeedSelected(
    rate: Float,
    app: AppContainer,
    speedRateState: MutableFloatState
) {
    // The state drives which speed chip shows as selected, while the audio service call applies
    // the rate to playback, so both must change together.
    speedRateState.floatValue = rate
    app.audioService.setSpeechRate(rate)
}

@Composable
private fun speedChip(label: String, isSelected: Boolean) {
    // A selected chip is drawn white and bold, any other chip in onSurfaceVariant at normal
    // weight.
    Text(
        text = label,
        style = AppFont.caption.copy(
            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

// Taps after the answer has been revealed are ignored.
private fun onOptionSelected(
    scope: CoroutineScope,
    isRevealedState: MutableState<Boolean>,
    selectedOptionState: MutableState<String?>,
    sessionClock: PracticeSessionClock,
    grader: GraderPipeline,
    currentWord: WordDetail,
    options: List<String>,
    haptic: (Boolean) -> Unit,
    questionStartAtState: MutableState<Long>,
    outcomeState: MutableState<GraderPipeline.Outcome?>,
    correctCountState: MutableIntState,
    incorrectCountState: MutableIntState,
    sessionId: String,
    option: String
) {
    // This guard means each question is graded once and a second tap cannot replace the selected
    // option.
    if (isRevealedState.value) return
    selectedOptionState.value = option
    // The clock submission runs in its own coroutine, so grading never waits for it.
    scope.launch { submitOptionClock(sessionClock) }
    // Reveal is set synchronously, before grading is launched, so a quick second tap returns at
    // the guard above even though grading has not finished yet.
    isRevealedState.value = true
    scope.launch {
        gradeSubmittedOption(
            grader = grader,
            option = option,
            currentWord = currentWord,
            options = options,
            haptic = haptic,
            questionStartAtState = questionStartAtState,
            outcomeState = outcomeState,
            correctCountState = correctCountState,
            incorrectCountState = incorrectCountState,
            sessionId = sessionId
        )
    }
}

private fun onAdvance(
    app: AppContainer,
    currentIndexState: MutableIntState,
    wordDetailsState: MutableState<List<WordDetail>>,
    selectedOptionState: MutableState<String?>,
    isRevealedState: MutableState<Boolean>,
    hasPlayedState: MutableState<Boolean>,
    outcomeState: MutableState<GraderPipeline.Outcome?>,
    questionStartAtState: MutableState<Long>,
    sessionClock: PracticeSessionClock,
    correctCountState: MutableIntState,
    incorrectCountState: MutableIntState,
    isSessionCompleteState: MutableState<Boolean>
) {
    // With 10 words, index 8 moves on to 9, while index 9 finishes the session; with an empty list
    // the bound is -1, so it finishes straight away.
    if (currentIndexState.intValue < wordDetailsState.value.size - 1) {
        currentIndexState.intValue = currentIndexState.intValue + 1
        // All per-question state goes back to its starting values so the next word starts
        // unanswered, unplayed and with no outcome.
        selectedOptionState.value = null
        isRevealedState.value = false
        hasPlayedState.value = false
        outcomeState.value = null
        // Restarting the start time here means timing for the next question begins when it is
        // shown.
        questionStartAtState.value = System.currentTimeMillis()
    } else {
        // Finishing is launched in app.applicationScope rather than in the scope that
        // onOptionSelected uses.
        app.applicationScope.launch {
            finishListeningSession(
                sessionClock = sessionClock,
                correctCountState = correctCountState,
                incorrectCountState = incorrectCountState
            )
        }
        // Completion is flagged at once and does not wait for finishListeningSession to return.
        isSessionCompleteState.value = true
    }
}
