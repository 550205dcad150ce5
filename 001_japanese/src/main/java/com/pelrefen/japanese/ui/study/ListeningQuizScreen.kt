/*
 * Hosts a listening quiz whose state lives in remembered Compose holders that the top bar and
 * content composables read and write, moving the index, recording grades and setting completion. A
 * one-time effect loads study words for the saved JLPT target, keeps only those with examples and
 * clears the loading flag. A second effect, keyed on index and loading, then plays audio for each
 * question. A session clock starts on entry, begins a session only when questions exist, and is
 * stopped and recorded on the application scope when the screen stops or leaves composition.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.db.entity.WordExample
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.MeaningChoiceOptions
import com.pelrefen.japanese.service.PracticeSessionClock
import com.pelrefen.japanese.ui.components.ErrorFeedbackCard
import com.pelrefen.japanese.ui.components.FuriganaSentence
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.StudyCounterText
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.util.HapticType
import com.pelrefen.japanese.ui.util.rememberHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Listening quiz: loads study words that have examples, auto-plays audio for each question,
// and shows either the completion screen or the quiz scaffold.
@Composable
fun ListeningQuizScreen(navController: NavController) {
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptic()
    val words = remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    val idx = remember { mutableIntStateOf(0) }
    val showAnswer = remember { mutableStateOf(false) }
    val userAnswer = remember { mutableStateOf<String?>(null) }
    val hasPlayed = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val speedRate = remember { mutableFloatStateOf(1f) }

    val correct = remember { mutableIntStateOf(0) }
    val wrong = remember { mutableIntStateOf(0) }
    val isComplete = remember { mutableStateOf(false) }

    val grader = remember { GraderPipeline() }
    // Remembered so one id stays fixed for this screen instance across recompositions.
    val sessionId = remember { java.util.UUID.randomUUID().toString() }
    val lastGradeResult = remember { mutableStateOf<GraderPipeline.Outcome?>(null) }
    val questionStartAt = remember { mutableStateOf(System.currentTimeMillis()) }
    val platformContext = LocalPlatformContext.current
    val prefs = platformContext.prefs("settings")
    // Falls back to "N5" when the key is absent or null; the loading effect captures this value
    // only at first composition.
    val jlptLevel = prefs.getString("jlpt_target", "N5") ?: "N5"
    val sessionClock = remember { PracticeSessionClock(app.sessionRecorder) }

    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // The application scope is used because the screen's own coroutine scope is cancelled when
        // it leaves composition, which would drop the recording.
        val scope = app.applicationScope
        scope.launch { sessionClock.stopAndRecord() }
    }
    DisposableEffect(Unit) {
        sessionClock.start()
        onDispose {
            val scope = app.applicationScope
            scope.launch { sessionClock.stopAndRecord() }
        }
    }

    LaunchedEffect(Unit) {
        // Ten words are requested, but the filter below can shrink the quiz, for example to 7
        // questions if 3 of them have no examples.
        val allWords = app.wordRepository.getStudyWords(level = jlptLevel, limit = 10)
        val allDetails = app.wordRepository.getWordDetails(allWords.map { it.id })
        
        words.value = allDetails.filter { detail ->
            detail.examples.isNotEmpty()
        }
        
        // With no usable words the clock is never begun, loading still ends, and currentWord stays
        // null.
        if (words.value.isNotEmpty()) {
            sessionClock.begin("listening_quiz", jlptLevel)
        }
        
        isLoading.value = false
        // Timing for the first question starts only after loading, not when the screen opened.
        questionStartAt.value = System.currentTimeMillis()
    }

    // getOrNull yields null for an empty list or an index past the end instead of throwing.
    val currentWord = words.value.getOrNull(idx.intValue)
    val currentExample = currentWord?.examples?.firstOrNull()

    // Restarts when loading ends or the index changes, cancelling a pending delay. Playback
    // happens only while hasPlayed is false, so a later question autoplays only if that flag is
    // reset when the index moves.
    LaunchedEffect(idx.intValue, isLoading.value) {
        if (!isLoading.value && currentWord != null && !hasPlayed.value) {
            // 自动朗读：有例句读例句，没有则读单词
            delay(500)
            if (currentExample != null) {
                app.audioService.playExample(currentExample)
            } else {
                app.audioService.playWord(currentWord.word)
            }
            hasPlayed.value = true
        }
    }

    // The early return replaces the quiz scaffold entirely, and the total is the filtered question
    // count.
    if (isComplete.value) {
        ListeningQuizCompleteScreen(
            correctCount = correct.intValue,
            incorrectCount = wrong.intValue,
            total = words.value.size,
            onDismiss = { navController.popBackStack() }
        )
        return
    }

    // The state holders themselves are passed, not their values, so the children can update index,
    // scores and completion.
    Scaffold(
        topBar = {
            ListeningQuizTopBar(navController = navController, wordDetails = words, currentIndex = idx)
        }
    ) { paddingValues ->
        listeningQuizContent(
            paddingValues = paddingValues,
            isLoading = isLoading,
            words = words,
            currentWord = currentWord,
            currentExample = currentExample,
            idx = idx,
            speedRate = speedRate,
            hasPlayed = hasPlayed,
            showAnswer = showAnswer,
            userAnswer = userAnswer,
            lastGradeResult = lastGradeResult,
            questionStartAt = questionStartAt,
            correct = correct,
            wrong = wrong,
            isComplete = isComplete,
            grader = grader,
            sessionId = sessionId,
            app = app,
            haptic = haptic,
            scope = scope,
            sessionClock = sessionClock
        )
    }
}

// ---- merged from ListeningQuizScreen.2.kt ----
/*
 * Shows the end-of-quiz summary for a listening test from three counts the caller supplies, and
 * does not check that they agree. The counts feed a single accuracy ratio, which picks the emoji
 * and the colour of the percentage line. A spring animation scales the emoji in once when the
 * screen enters composition, and the button hands control back through onDismiss.
 */
// Completion screen: the animated emoji, the score summary and the return button.
@Composable
private fun ListeningQuizCompleteScreen(
    correctCount: Int,
    incorrectCount: Int,
    total: Int,
    onDismiss: () -> Unit,
) {
    // Guarding on total avoids a division by zero, so an empty quiz shows 0%; for example, 7
    // correct out of 10 gives 0.7.
    val accuracy = if (total > 0) correctCount.toFloat() / total else 0f
    // The scale starts at 0 so the emoji is invisible at first, and remember keeps the same
    // Animatable across recompositions.
    val bounceScale = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs only once per entry into composition; the low damping ratio
    // of 0.4 makes the scale overshoot 1 before it settles.
    LaunchedEffect(Unit) { bounceScale.animateTo(1f, animationSpec = spring(dampingRatio = 0.4f, stiffness = 200f)) }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(AppSpacing.xl),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The emoji and the percentage colour use different thresholds, so 0.7 gets the second
        // emoji but the success colour.
        val emoji = if (accuracy >= 0.8f) "🎉" else "💪"
        // The scale is read inside the graphicsLayer block, so each animation frame changes only
        // the layer and does not recompose the Text.
        Text(emoji, fontSize = 56.sp, modifier = Modifier.graphicsLayer { scaleX = bounceScale.value; scaleY = bounceScale.value })
        Spacer(Modifier.height(AppSpacing.xl))
        Text("听力测试完成!", style = AppFont.title, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.sm))
        // toInt truncates rather than rounds, so 2 of 3 shows 66%.
        Text("正确率 ${(accuracy * 100).toInt()}%", style = AppFont.heading.let {
            it.copy(color = if (accuracy >= 0.6f) AppColors.success else AppColors.rateAgain)
        })
        Spacer(Modifier.height(AppSpacing.xl))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$correctCount", style = AppFont.title.copy(color = AppColors.success))
                Text("正确", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // incorrectCount is shown exactly as passed, not computed as total minus
                // correctCount.
                Text("$incorrectCount", style = AppFont.title.copy(color = AppColors.rateAgain))
                Text("错误", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$total", style = AppFont.title.copy(color = AppColors.primary))
                Text("总计", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(AppSpacing.xxxl))
        GradientButton("返回", onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 15.dp))
    }
}

// ---- merged from ListeningQuizScreen.3.kt ----
/*
 * Helpers for a listening quiz screen, all driven by Compose state holders that the caller owns
 * and passes in. Top-bar pieces show the question position and running correct and incorrect
 * tallies, and a speed chip shows the playback rate that onSpeedSelected sets. Tapping an option
 * reveals the answer at once and launches the clock submission and the grading. onAdvance then
 * either resets the per-question state for the next word or, after the last word, finishes the
 * session and marks it complete.
 */
// Releases the listening session when the screen leaves the composition.
private fun DisposableEffectScope.sessionDisposeEffect(
    app: AppContainer,
    sessionClock: PracticeSessionClock
): DisposableEffectResult =
    ListeningQuizDisposeEffect(app, sessionClock)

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
    haptic: (HapticType) -> Unit,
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
    scope.launch { FlushSessionClockOnSubmit(sessionClock)() }
    // Reveal is set synchronously, before grading is launched, so a quick second tap returns at
    // the guard above even though grading has not finished yet.
    isRevealedState.value = true
    scope.launch {
        ListeningQuizSubmitOption(
            grader = grader,
            option = option,
            currentWord = currentWord,
            options = options,
            haptic = haptic,
            questionStartAt = questionStartAtState,
            outcomeState = outcomeState,
            correctCount = correctCountState,
            incorrectCount = incorrectCountState,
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
            FinishSessionClock(
                sessionClock = sessionClock,
                correctCount = correctCountState,
                incorrectCount = incorrectCountState
            )()
        }
        // Completion is flagged at once and does not wait for finishListeningSession to return.
        isSessionCompleteState.value = true
    }
}

// ---- merged from ListeningQuizScreen.4.kt ----
/*
 * Renders the listening-quiz card body: a round tap target that reads the example sentence aloud,
 * then the question and target word once a sentence has been played. The caller owns hasPlayed. A
 * tap launches the play action in the caller's scope, which asks the app's TTS to speak the
 * example's Japanese text and then sets the flag. Because composition reads the flag, setting it
 * makes the card recompose and replace the hint with the question.
 */
// ---------- 听力辨词 ----------

/**
 * 听力题卡片内容：圆形播放按钮；播放过后显示题目、读音和词，
 * 未播放时显示点击播放的提示。
 */
@Composable
private fun ListeningQuestionContent(
    scope: CoroutineScope,
    app: AppContainer,
    example: WordExample,
    currentWord: WordDetail,
    hasPlayed: MutableState<Boolean>,
) {
    // 圆形播放按钮
    Surface(
        shape = CircleShape,
        color = AppColors.primaryLight,
        border = BorderStroke(2.dp, AppColors.primary.copy(alpha = 0.3f)),
        modifier = Modifier
            .size(80.dp)
            .clip(CircleShape)
            .clickable {
                // listeningQuizPlayAction is not a suspend function, so the launched coroutine
                // just runs it once per tap; every tap speaks again.
                scope.launch { listeningQuizPlayAction(app, example, currentWord, hasPlayed) }
            },
    ) {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, "播放", Modifier.wrapContentSize().size(40.dp), tint = AppColors.primary)
    }
    Spacer(Modifier.height(AppSpacing.md))
    // Nothing in this code sets the flag back to false, so the question stays visible until the
    // caller resets it.
    if (hasPlayed.value) {
        Column(Modifier.testTag("listenQuiz.question"), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "这句话里的这个词是什么意思？",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(AppSpacing.xs))
            // The kana line appears only when getReadingIfDistinct returns non-null; the text
            // shown is kana, not that returned value.
            if (currentWord.word.readingIfDistinct != null) {
                Text(
                    currentWord.word.kana,
                    style = AppFont.caption.copy(fontSize = 12.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Falls back to kana when kanji is null, so words written only in kana still show a
            // headword.
            Text(
                currentWord.word.kanji ?: currentWord.word.kana,
                style = AppFont.jpKana.copy(fontSize = 24.sp),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    } else {
        Text(
            "点击播放听力",
            style = AppFont.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Returns after requesting speech; it does not wait for playback to finish before flipping the
 * flag.
 */
private fun listeningQuizPlayAction(
    app: AppContainer,
    example: WordExample,
    word: WordDetail,
    hasPlayed: MutableState<Boolean>,
) {
    // 用 TTS 读这一段例句
    app.audioService.speakTTS(example.sentenceJa)
    // Set after the speak call, so the question is revealed only once speech has been requested.
    hasPlayed.value = true
}

// ---- merged from ListeningQuizScreen.5.kt ----
/*
 * Draws parts of the listening quiz screen in Jetpack Compose: a block showing an example sentence
 * over its Chinese translation, and a top app bar. The bar passes the caller's MutableState and
 * MutableIntState holders on to its actions slot instead of their current values, so any reads or
 * writes there use the same state as the caller.
 */
// Example sentence with furigana, followed by its Chinese translation.
@Composable
private fun ExampleSentence(example: WordExample) {
    // Top arrangement with start alignment stacks the sentence above the translation, left-aligned
    // inside md padding.
    Column(
        modifier            = Modifier.padding(AppSpacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The kana reading is passed next to the Japanese text, for the furigana.
        FuriganaSentence(sentence = example.sentenceJa, kana = example.sentenceKana, fontSize = 16)
        Text(text = example.sentenceZh, style = AppFont.body, color = AppColors.primary)
    }
}

/**
 * Material3 marks TopAppBar as experimental, so the opt-in is needed for this to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ListeningQuizTopBar(
    navController: NavController,
    wordDetails:   MutableState<List<WordDetail>>,
    currentIndex:  MutableIntState,
) {
    // Only the navigation icon gets the NavController; the actions get the word list and index
    // holders.
    TopAppBar(
        title = { Text("听力测试", style = AppFont.title2) },
        navigationIcon = { backButton(navController) },
        actions = { topBarCounter(wordDetails, currentIndex) },
    )
}

// Body of the quiz: progress and tallies, the play button with the question, the speed chips,
// the meaning options and, once answered, the example sentence, the feedback and the button to
// the next question. The options are the word's meaning and up to three meanings of the other
// quiz words, fixed for each question.
@Composable
private fun listeningQuizContent(
    paddingValues: PaddingValues,
    isLoading: MutableState<Boolean>,
    words: MutableState<List<WordDetail>>,
    currentWord: WordDetail?,
    currentExample: WordExample?,
    idx: MutableIntState,
    speedRate: MutableFloatState,
    hasPlayed: MutableState<Boolean>,
    showAnswer: MutableState<Boolean>,
    userAnswer: MutableState<String?>,
    lastGradeResult: MutableState<GraderPipeline.Outcome?>,
    questionStartAt: MutableState<Long>,
    correct: MutableIntState,
    wrong: MutableIntState,
    isComplete: MutableState<Boolean>,
    grader: GraderPipeline,
    sessionId: String,
    app: AppContainer,
    haptic: (HapticType) -> Unit,
    scope: CoroutineScope,
    sessionClock: PracticeSessionClock,
) {
    Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.TopCenter) {
        when {
            isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.primary)
            currentWord == null || currentExample == null -> Text(
                "还没有带例句的单词，先去学几个词吧",
                style = AppFont.body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.Center),
            )
            else -> {
                val options = remember(idx.intValue, words.value) {
                    MeaningChoiceOptions.build(
                        currentWord.word.primaryMeaning,
                        words.value.filter { it.word.id != currentWord.word.id }.map { it.word.primaryMeaning },
                    )
                }
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = AppSpacing.base),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StudyProgressBar(progress = (idx.intValue + 1).toFloat() / words.value.size)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        correctCountLabel(correct)
                        incorrectCountLabel(wrong)
                    }
                    Spacer(Modifier.height(AppSpacing.md))
                    ListeningQuestionContent(scope, app, currentExample, currentWord, hasPlayed)
                    Spacer(Modifier.height(AppSpacing.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        listOf(0.75f to "0.75x", 1f to "1x", 1.25f to "1.25x").forEach { (rate, label) ->
                            val selected = speedRate.floatValue == rate
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(AppRadius.full))
                                    .background(if (selected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant)
                                    .clickable { onSpeedSelected(rate, app, speedRate) },
                            ) { speedChip(label, selected) }
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.lg))
                    if (hasPlayed.value) {
                        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                            options.forEachIndexed { i, option ->
                                PracticeOptionRow(
                                    revealed = showAnswer.value,
                                    isCorrect = option == currentWord.word.primaryMeaning,
                                    isSelected = userAnswer.value == option,
                                    onClick = {
                                        onOptionSelected(
                                            scope, showAnswer, userAnswer, sessionClock, grader, currentWord, options,
                                            haptic, questionStartAt, lastGradeResult, correct, wrong, sessionId, option,
                                        )
                                    },
                                    letter = ('A' + i).toString(),
                                ) { color -> Text(option, color = color, style = AppFont.body) }
                            }
                        }
                    }
                    if (showAnswer.value) {
                        Spacer(Modifier.height(AppSpacing.md))
                        ExampleSentence(currentExample)
                        lastGradeResult.value?.feedback?.let { ErrorFeedbackCard(feedback = it) }
                        Spacer(Modifier.height(AppSpacing.md))
                        PracticePrimaryButton(
                            text = if (idx.intValue < words.value.size - 1) "下一题" else "查看结果",
                            onClick = {
                                onAdvance(
                                    app, idx, words, userAnswer, showAnswer, hasPlayed, lastGradeResult,
                                    questionStartAt, sessionClock, correct, wrong, isComplete,
                                )
                            },
                        )
                    }
                    Spacer(Modifier.height(AppSpacing.xl))
                }
            }
        }
    }
}
