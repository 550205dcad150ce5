/*
 * Shows the dictation practice body: a spinner while loading, an empty state when no word is
 * available, otherwise a question with an input field and a reveal panel. The caller owns all
 * session state and passes it in as MutableState and MutableIntState holders, so every write here
 * (index, input, reveal flag, outcome, tallies) is shared with the caller and with the helper
 * functions. Submitting passes the input, grader, word and session id to submitDictationAnswer,
 * which receives the outcome and the counters. A single advance lambda resets the per-question
 * state and steps to the next word, or marks the session complete. Both the auto-advance helper
 * and the reveal panel use that lambda. A small graphics-layer extension scales a view uniformly
 * from an Animatable.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope

// Scaffold content of the dictation screen: a spinner while loading, an empty state when
// no word is left, otherwise the current question with its input field and reveal panel.
@Composable
private fun DictationScreenContent(
    currentWord: WordDetail?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    grader: GraderPipeline,
    haptic: (Int) -> Unit,
    sessionId: String,
    isLoading: MutableState<Boolean>,
    navController: NavController,
    outcome: MutableState<GraderPipeline.Outcome?>,
    currentIndex: MutableIntState,
    wordDetails: MutableState<List<WordDetail>>,
    userInput: MutableState<String>,
    isRevealed: MutableState<Boolean>,
    questionStartAt: MutableState<Long>,
    isSessionComplete: MutableState<Boolean>,
    correctCount: MutableIntState,
    incorrectCount: MutableIntState,
    app: AppContainer,
    padding: PaddingValues,
) {
    // Loading is checked before currentWord, so a null word shows the spinner rather than the
    // empty state until loading ends; each early return skips the rest of this composition pass.
    if (isLoading.value) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = AppColors.primary)
        }
        return
    }
    // A null word once loading is done means there is nothing to practise, and the only way out is
    // popping the back stack.
    if (currentWord == null) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "没有可用的词汇",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppFont.heading,
                )
                Spacer(Modifier.height(AppSpacing.sm))
                Text(
                    "这一级没有新词了，学过的今天也都练过了。明天再来，或者换个等级",
                    modifier = Modifier.padding(horizontal = AppSpacing.xxl),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = AppFont.body,
                )
                Spacer(Modifier.height(AppSpacing.base))
                GradientButton("返回", { navController.popBackStack() })
            }
        }
        return
    }

    val word = currentWord.word
    // A missing outcome, which is the case before grading, counts as incorrect, so the correctness
    // color and auto-advance never see true for an ungraded answer.
    val isCorrect = outcome.value?.isCorrect ?: false

    // Moves to the next word, or ends the session after the last one.
    val advance = remember<() -> Unit> {
        {
            // With 5 words, index 3 passes 3 < 4 and moves to 4; at index 4 the test fails and the
            // session completes with the index left on the last word; an empty list gives 0 < -1,
            // which is false, so it completes at once.
            if (currentIndex.intValue < wordDetails.value.size - 1) {
                currentIndex.intValue = currentIndex.intValue + 1
                // Clearing input, reveal flag and outcome before the next word is shown keeps the
                // previous answer and its grading from appearing on the new question.
                userInput.value = ""
                isRevealed.value = false
                outcome.value = null
                // The timer restarts at the switch, so the next question's timing does not include
                // time spent on the reveal panel.
                questionStartAt.value = System.currentTimeMillis()
            } else {
                isSessionComplete.value = true
            }
        }
    }
    val autoAdvance = rememberAutoAdvanceEnabled()
    // Auto-advance receives the same advance lambda as the reveal panel, so both paths reset the
    // per-question state identically; it also receives the index, the setting, the reveal flag and
    // correctness.
    AutoAdvanceOnCorrect(currentIndex.intValue, autoAdvance, isRevealed.value, isCorrect, advance)

    // The keys rebuild the lambda when the word, grader, scope or session changes, so a submission
    // never grades against a stale word; the state holders need no keys because they are read at
    // call time.
    val submit = remember<() -> Unit>(focusManager, scope, grader, currentWord, haptic, word, sessionId) {
        {
            submitDictationAnswer(
                focusManager, scope, userInput, isRevealed, grader, currentWord, haptic,
                questionStartAt, outcome, correctCount, incorrectCount, word, sessionId,
            )
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .practiceContentWidth()
                .padding(horizontal = AppSpacing.base)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fraction counts the current word as reached: index 2 of 10 words gives 3 / 10 =
            // 0.3; the empty check avoids dividing by a zero size.
            StudyProgressBar(
                if (wordDetails.value.isEmpty()) 0f
                else (currentIndex.intValue + 1).toFloat() / wordDetails.value.size
            )
            Spacer(Modifier.height(AppSpacing.lg))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RoundedCornerShape(AppRadius.full),
                    color = AppColors.rateGoodBg,
                ) {
                    CorrectCountBadge(correctCount)
                }
                Spacer(Modifier.width(AppSpacing.md))
                Surface(
                    shape = RoundedCornerShape(AppRadius.full),
                    color = AppColors.rateAgainBg,
                ) {
                    IncorrectCountBadge(incorrectCount)
                }
            }
            Spacer(Modifier.height(AppSpacing.lg))
            PracticeQuestionCard {
                DictationPrompt(scope, app, word)
            }
            Spacer(Modifier.height(AppSpacing.xl))
            // The field is disabled once revealed, so the graded answer cannot be edited, and its
            // text color then shows the result.
            OutlinedTextField(
                value = userInput.value,
                onValueChange = { onDictationInputChange(isRevealed, userInput, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRevealed.value,
                readOnly = false,
                textStyle = AppFont.jpBody.copy(
                    color = if (!isRevealed.value) {
                        MaterialTheme.colorScheme.onSurface
                    } else if (isCorrect) {
                        AppColors.rateGood
                    } else {
                        AppColors.rateAgain
                    },
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                ),
                placeholder = { DictationPlaceholder() },
                trailingIcon = { DictationTrailingIcon(userInput, isRevealed) },
                isError = false,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onDictationDone(submit, this) }),
                singleLine = true,
                shape = RoundedCornerShape(AppRadius.md),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = AppColors.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                ),
            )
            Spacer(Modifier.height(AppSpacing.base))
            // The confirm button disappears after reveal and stays disabled for blank or
            // whitespace-only input.
            if (!isRevealed.value) {
                PracticePrimaryButton(
                    "确认",
                    { submit() },
                    enabled = userInput.value.isNotBlank(),
                )
            }
            // The panel slides in by an offset that dictationRevealOffset derives from its full
            // height, fades in with it, and only fades out on exit.
            AnimatedVisibility(
                visible = isRevealed.value,
                enter = slideInVertically(initialOffsetY = { dictationRevealOffset(it) }) + fadeIn(),
                exit = fadeOut(),
            ) {
                // The panel gets the advance lambda together with the outcome, index and word
                // list, so moving on from it uses the same reset as auto-advance.
                DictationRevealPanel(
                    isCorrect, scope, app, word, autoAdvance, advance,
                    outcome, currentIndex, wordDetails,
                )
            }
            Spacer(Modifier.height(AppSpacing.xl))
        }
    }
}

// Scales the completion badge by the current bounce value.
private fun GraphicsLayerScope.applyBounceScale(bounceScale: Animatable<Float, AnimationVector1D>) {
    // Both axes read the same animated value, so the badge keeps its proportions while it bounces.
    scaleX = bounceScale.value
    scaleY = bounceScale.value
}
