/*
 * Builds one dictation round: queued ids for the level are topped up by the backfill to the round
 * size, then resolved to word details without any UI code.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.AppDatabase
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.data.repository.WordRepository
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.PracticeBackfill
import com.pelrefen.japanese.service.WorkoutQueue
import com.pelrefen.japanese.ui.components.ClearInputIcon
import com.pelrefen.japanese.ui.components.ErrorFeedbackCard
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.SoftBadge
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.util.HapticType
import com.pelrefen.japanese.ui.util.rememberHaptic
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One size cap is passed to both the queue and the backfill.
 */
const val DICTATION_SIZE = 15

/** 听写一轮的词集（间隔重复优先、新词补齐），按 id 顺序返回词条详情。无 UI 依赖。 */
suspend fun loadDictationWords(
    level: String,
    repo: WordRepository,
    db: AppDatabase,
    now: LocalDateTime = LocalDateTime.now(),
): List<WordDetail> {
    val ids = WorkoutQueue.dueAndFreshIds(level, DICTATION_SIZE, db, now)
    val filled = PracticeBackfill.fill(ids, level, DICTATION_SIZE, db, now)
    val byId = repo.getWordDetails(filled).associateBy { it.word.id }
    // Ids with no detail are dropped, so a round can hold fewer than fifteen words.
    return filled.mapNotNull { byId[it] }
}

// ---- merged from DictationScreen.6.kt ----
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
// Scaffold content of the dictation screen: a spinner while loading, an empty state when
// no word is left, otherwise the current question with its input field and reveal panel.
@Composable
private fun DictationScreenContent(
    currentWord: WordDetail?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    grader: GraderPipeline,
    haptic: (HapticType) -> Unit,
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
            submitIfReady(userInput.value, isRevealed.value, focusManager, scope) {
                submitDictationAnswer(
                    grader, currentWord, haptic, questionStartAt, userInput, outcome, isRevealed,
                    correctCount, incorrectCount, word, sessionId,
                )
            }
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
                    CorrectCountLabel(correctCount.intValue)
                }
                Spacer(Modifier.width(AppSpacing.md))
                Surface(
                    shape = RoundedCornerShape(AppRadius.full),
                    color = AppColors.rateAgainBg,
                ) {
                    IncorrectCountLabel(incorrectCount.intValue)
                }
            }
            Spacer(Modifier.height(AppSpacing.lg))
            PracticeQuestionCard {
                dictationQuestionCard(scope, app, word)
            }
            Spacer(Modifier.height(AppSpacing.xl))
            // The field is disabled once revealed, so the graded answer cannot be edited, and its
            // text color then shows the result.
            OutlinedTextField(
                value = userInput.value,
                onValueChange = { onUserInputChange(it, isRevealed.value) { v -> userInput.value = v } },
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
                trailingIcon = { userInputClearIcon(userInput, isRevealed) },
                isError = false,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone(submit) }),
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
                enter = slideInVertically(initialOffsetY = { half(it) }) + fadeIn(),
                exit = fadeOut(),
            ) {
                // The panel gets the advance lambda together with the outcome, index and word
                // list, so moving on from it uses the same reset as auto-advance.
                answerResult(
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

// ---- merged from DictationScreen.3.kt ----
/*
 * Shows the end-of-dictation summary for the counts it is given: a scaled-in emoji, an accuracy
 * percentage, correct, wrong and total counts, and a button that hands control back through
 * onDismiss. Accuracy is the only derived value, and it sets both the emoji and the colour of the
 * percentage.
 */
// ── 听写完成 ─────────────────────────────────

@Composable
private fun DictationCompleteScreen(
    correctCount: Int,
    incorrectCount: Int,
    total: Int,
    onDismiss: () -> Unit,
) {
    // A zero total gives 0% instead of a divide-by-zero NaN. Only correctCount counts toward
    // accuracy, and incorrectCount is not checked against total: 7 correct of 10 gives 0.7.
    val accuracy = if (total > 0) correctCount.toFloat() / total else 0f

    // remember keeps the same Animatable across recompositions, and LaunchedEffect(Unit) starts
    // only once when the screen enters composition. The pop-in therefore plays once and is not
    // restarted by later recompositions. A damping ratio of 0.4 is underdamped, so the scale
    // overshoots past 1 before it settles.
    val bounceScale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        bounceScale.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 200f))
    }

    Column(
        modifier                = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(AppSpacing.xl),
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.Center,
    ) {
        // The emoji needs 0.8 while the percentage colour needs only 0.6. At 0.7 the screen shows
        // 💪 with the percentage in the success colour.
        Text(
            if (accuracy >= 0.8f) "🎉" else "💪",
            fontSize = 56.sp,
            modifier = Modifier.graphicsLayer {
                // Emoji pops in with the spring-driven scale
                scaleX = bounceScale.value
                scaleY = bounceScale.value
            },
        )
        Spacer(Modifier.height(AppSpacing.xl))
        Text("听写完成!", style = AppFont.title, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.sm))
        // toInt truncates rather than rounds, so 2 of 3 (66.67%) shows as 66%.
        Text(
            "正确率 ${(accuracy * 100).toInt()}%",
            style = AppFont.heading.copy(
                color = if (accuracy >= 0.6f) AppColors.success else AppColors.rateAgain,
            ),
        )
        Spacer(Modifier.height(AppSpacing.xl))
        // The three columns show the counts exactly as passed in, evenly spaced across the full
        // width.
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$correctCount", style = AppFont.title.copy(color = AppColors.success))
                Text("正确", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$incorrectCount", style = AppFont.title.copy(color = AppColors.rateAgain))
                Text("错误", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$total", style = AppFont.title.copy(color = AppColors.primary))
                Text("总计", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(AppSpacing.xxxl))
        // The screen keeps no state of its own apart from the animation, so leaving depends
        // entirely on the caller's onDismiss.
        GradientButton(
            text        = "返回",
            onClick     = onDismiss,
            contentPadding = PaddingValues(vertical = 15.dp),
            modifier    = Modifier.fillMaxWidth(),
        )
    }
}

// ---- merged from DictationScreen.4.kt ----
/*
 * Builds pieces of a dictation practice screen: a round button that plays a word's reading, a
 * clear icon for the typed answer, and a result panel shown once an answer is judged. Both
 * playback paths choose the reading the same way, then pass it through yomigana and playbackVoice
 * before the TTS player speaks it. The result panel reads the shared state holders for outcome,
 * current index and word details, and leaves moving on to the advance callback supplied by the
 * caller.
 */
/**
 * Adds the question area to the caller's Column: a circular tap target that plays the word, then
 * the instruction text and the part-of-speech badge.
 */
@Composable
private fun ColumnScope.dictationQuestionCard(scope: kotlinx.coroutines.CoroutineScope, app: AppContainer, word: Word) {
        Surface(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .clickable {
                    // Speaking is launched on the caller's coroutine scope, so the click handler
                    // returns at once.
                    scope.launch {
                        // Every tap plays the word's audio again.
                        playDictationWord(app, word)
                    }
                },
            shape = CircleShape,
            color = AppColors.primaryLight,
            border = BorderStroke(2.dp, AppColors.primary.copy(alpha = 0.3f)),
        ) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, "播放", Modifier.wrapContentSize().size(40.dp), tint = AppColors.primary)
        }
        Spacer(Modifier.height(AppSpacing.md))
        // The caption reads "listen to the pronunciation, write the kana".
        Text("听发音，写出假名", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(AppSpacing.sm))
        SoftBadge(text = word.partOfSpeech, background = MaterialTheme.colorScheme.surfaceVariant, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
@Composable
private fun userInputClearIcon(userInput: MutableState<String>, isRevealed: MutableState<Boolean>) {
                // Clearing is disabled once the answer is revealed, so the judged input stays on
                // screen; the remembered onClear has no keys and keeps the userInput holder it
                // first captured.
                ClearInputIcon(
                    value = userInput.value,
                    enabled = !isRevealed.value,
                    onClear = remember { { userInput.value = "" } },
                )
}
/**
 * Shows the judged result with its colours, a replay button and, when allowed, a button that calls
 * advance.
 */
@Composable
private fun AnimatedVisibilityScope.answerResult(isCorrect: Boolean, scope: kotlinx.coroutines.CoroutineScope, app: AppContainer, word: Word, autoAdvance: kotlin.Boolean, advance: () -> kotlin.Unit, outcome: MutableState<GraderPipeline.Outcome?>, currentIndex: MutableIntState, wordDetails: MutableState<List<WordDetail>>) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(AppRadius.md),
                    color = if (isCorrect) AppColors.rateGoodBg else AppColors.rateAgainBg,
                    border = BorderStroke(1.dp, if (isCorrect) AppColors.rateGoodBd else AppColors.rateAgainBd),
                ) {
                    PhaseAnswer(isCorrect, word, outcome, scope, app)
                }
                Spacer(Modifier.height(AppSpacing.base))
                OutlinedButton(
                    onClick = remember(scope, app, word) {
                        {
                            scope.launch {
                                playDictationWord(app, word)
                            }
                        }
                    },
                    shape = RoundedCornerShape(AppRadius.full),
                    border = BorderStroke(1.dp, AppColors.primary),
                ) {
                    Text("再听一遍")
                }
                // AnswerAutoAdvance decides from the autoAdvance setting and correctness whether a
                // manual next button is shown.
                if (AnswerAutoAdvance.showsNextButton(autoAdvance, isCorrect)) {
                    Spacer(Modifier.height(AppSpacing.base))
                    // The label is "next word" while the index is before the last detail and "view
                    // results" on the last; with 10 details, index 8 shows next word and index 9
                    // shows view results.
                    PracticePrimaryButton(
                        text = if (currentIndex.intValue < wordDetails.value.size - 1) "下一词" else "查看结果",
                        onClick = advance,
                    )
                }
            }
}

// ---- merged from DictationScreenKt.kt ----
/*
 * Private building blocks for a dictation study screen: a back button, a progress counter, right
 * and wrong tallies, and guards on typing and submitting. The guards take the current input and
 * the revealed flag as arguments and pass work on to callbacks from the caller, so they hold no
 * state themselves. Submission runs in the caller's coroutine scope.
 */
@Composable
private fun BackButton(navController: NavController) {
    // Pops the current destination off the navigation stack and returns to the previous screen.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun RowScope.TopBarProgress(
    wordDetails: List<WordDetail>,
    currentIndex: Int
) {
    // With no words loaded the counter is hidden, so it never shows a fraction like 1/0.
    if (wordDetails.isNotEmpty()) {
        // currentIndex is zero-based, so index 0 of 10 words reads as 1/10.
        Text(
            text = "${currentIndex + 1}/${wordDetails.size}",
            style = AppFont.body.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant
            ),
            modifier = Modifier.padding(end = AppSpacing.base)
        )
    }
}

@Composable
private fun CorrectCountLabel(correctCount: Int) {
    Text(
        text = "✓ $correctCount",
        style = AppFont.caption.copy(
            color = AppColors.rateGood,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(
            horizontal = AppSpacing.md,
            vertical = AppSpacing.xs
        )
    )
}

@Composable
private fun IncorrectCountLabel(incorrectCount: Int) {
    Text(
        text = "✗ $incorrectCount",
        style = AppFont.caption.copy(
            color = AppColors.rateAgain,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(
            horizontal = AppSpacing.md,
            vertical = AppSpacing.xs
        )
    )
}

/**
 * Lets the keyboard's Done action call the same submit callback.
 */
private fun KeyboardActionScope.onDone(submitAnswer: () -> Unit) {
    submitAnswer()
}

// Hides the keyboard and grades the answer in the background, once per question.
private fun submitIfReady(
    userInput: String,
    isRevealed: Boolean,
    focusManager: FocusManager,
    scope: CoroutineScope,
    submitAnswer: suspend () -> Unit
) {
    // Whitespace-only input counts as blank and is ignored, and a revealed question is never
    // graded twice.
    if (userInput.isNotBlank() && !isRevealed) {
        focusManager.clearFocus()
        // launch returns at once, so the caller goes on while submitAnswer runs in the given
        // scope.
        scope.launch { submitAnswer() }
    }
}

// Input is locked once the answer has been revealed.
private fun onUserInputChange(
    newValue: String,
    isRevealed: Boolean,
    updateUserInput: (String) -> Unit
) {
    if (!isRevealed) {
        updateUserInput(newValue)
    }
}

/**
 * Integer division drops any remainder toward zero: 7 gives 3 and -7 gives -3.
 */
private fun half(value: Int): Int = (value / 2)

// ---- merged from DictationScreenKt.2.kt ----
/*
 * Shows the answer phase of a dictation item: a verdict heading, the revealed word, and any
 * feedback from the grader. Everything comes from the caller. The outcome state is read during
 * composition, so when the grader later sets it, this screen recomposes and shows the feedback
 * card. The scope and app container are used only by that card's ask callback.
 */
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
            ErrorFeedbackCard(
                feedback = feedback,
            )
        }
    }
}

// ---- Screen host ----

// Placeholder of the answer field.
@Composable
private fun DictationPlaceholder() {
    Text(
        "输入听到的假名",
        modifier = Modifier.fillMaxWidth(),
        style = AppFont.body,
        color = AppColors.textPlaceholder,
        textAlign = TextAlign.Center,
    )
}

/**
 * Dictation: loads one round for the saved JLPT level, plays each word once it is shown, grades
 * the typed kana and ends on the completion screen. The state lives in remembered holders that
 * [DictationScreenContent] reads and writes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DictationScreen(navController: NavController) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val haptic = rememberHaptic()
    val wordDetails = remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    val currentIndex = remember { mutableIntStateOf(0) }
    val userInput = remember { mutableStateOf("") }
    val isRevealed = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val correctCount = remember { mutableIntStateOf(0) }
    val incorrectCount = remember { mutableIntStateOf(0) }
    val isSessionComplete = remember { mutableStateOf(false) }
    val outcome = remember { mutableStateOf<GraderPipeline.Outcome?>(null) }
    val questionStartAt = remember { mutableStateOf(System.currentTimeMillis()) }
    val grader = remember { GraderPipeline() }
    val sessionId = remember { UUID.randomUUID().toString() }
    val level = LocalPlatformContext.current.prefs("settings").getString("jlpt_target", "N5") ?: "N5"

    LaunchedEffect(Unit) {
        wordDetails.value = loadDictationWords(level, app.wordRepository, app.database)
        isLoading.value = false
        questionStartAt.value = System.currentTimeMillis()
    }
    val currentWord = wordDetails.value.getOrNull(currentIndex.intValue)
    // Plays each new word once; revealing the answer does not replay it.
    LaunchedEffect(currentIndex.intValue, isLoading.value) {
        if (!isLoading.value && currentWord != null && !isRevealed.value) {
            playDictationWord(app, currentWord.word)
        }
    }

    if (isSessionComplete.value) {
        DictationCompleteScreen(
            correctCount = correctCount.intValue,
            incorrectCount = incorrectCount.intValue,
            total = wordDetails.value.size,
            onDismiss = { navController.popBackStack() },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("听写练习", style = AppFont.title2) },
                navigationIcon = { BackButton(navController) },
                actions = { TopBarProgress(wordDetails.value, currentIndex.intValue) },
            )
        },
    ) { padding ->
        DictationScreenContent(
            currentWord, focusManager, scope, grader, haptic, sessionId, isLoading, navController,
            outcome, currentIndex, wordDetails, userInput, isRevealed, questionStartAt,
            isSessionComplete, correctCount, incorrectCount, app, padding,
        )
    }
}
