/*
 * Runs a ten-word listening quiz, grades each answer and shows a summary at the end.
 * ListeningQuizScreen keeps all quiz state in remembered holders and moves through each question
 * in a fixed order: load the words, play the audio, show the options, submit an answer, reveal the
 * result, then advance. Grading runs in a coroutine through the app's grader pipeline, and the
 * correct and wrong tallies follow the grader's result. When the last question advances, the
 * screen records the session and switches to ListeningQuizCompleteScreen, which shows the totals
 * under an icon that pops in.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.service.GraderPipeline
import com.pelrefen.japanese.service.PracticeSessionClock
import com.pelrefen.japanese.ui.components.ErrorFeedbackCard
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

import java.util.UUID

import kotlinx.coroutines.launch

// Listening quiz: plays a word's audio and asks for its meaning among up to four options.
@Composable
fun ListeningQuizScreen(
    navController: NavController
) {
    // The app container supplies the word repository, audio service, grader, session store and
    // progress DAO that the quiz uses.
    val app = LocalAppContainer.current

    // Holds the loaded batch and stays empty until the LaunchedEffect below finishes loading.
    val wordDetails = remember { mutableStateOf<List<WordDetail>>(emptyList()) }
    // Index into wordDetails; advance only increments it while it is below size - 1, so it never
    // goes past the last word.
    val currentIndex = remember { mutableIntStateOf(0) }
    val correctCount = remember { mutableIntStateOf(0) }
    val incorrectCount = remember { mutableIntStateOf(0) }
    // Stays true until the load finishes, and while true the content shows only a spinner.
    val isLoading = remember { mutableStateOf(true) }
    // Mirrors the rate last chosen on a speed chip; it is pushed to the audio service only when a
    // chip is clicked, never on load.
    val speedRate = remember { mutableFloatStateOf(1.0f) }
    // Options stay hidden until the current question's audio has been played once; advance resets
    // this for each new question.
    val hasPlayed = remember { mutableStateOf(false) }
    // Once true, submitOption ignores further taps, so each question can be answered only once
    // until advance clears it.
    val isRevealed = remember { mutableStateOf(false) }
    val selectedOption = remember { mutableStateOf<String?>(null) }
    // Start time of the current question, passed to the grader; it stays 0 if the batch loads
    // empty.
    val questionStartAt = remember { mutableStateOf(0L) }
    // Stays null until the grading coroutine returns, and the feedback card and the correctness
    // flags read from it.
    val outcome = remember { mutableStateOf<GraderPipeline.Outcome?>(null) }
    val isSessionComplete = remember { mutableStateOf(false) }
    // Created once per screen instance; its durationSeconds is read only when the session is
    // recorded on the last advance.
    val sessionClock = remember { PracticeSessionClock() }
    val grader = app.graderPipeline
    // A random ID kept across recompositions by remember, so every grading call in one visit
    // shares the same session ID.
    val sessionId = remember { UUID.randomUUID().toString() }
    val hapticFeedback = LocalHapticFeedback.current
    // Remembered against the haptic feedback instance so the lambda stays stable and does not
    // needlessly re-key submitOption's remember.
    val haptic: (Boolean) -> Unit = remember(hapticFeedback) {
        { success: Boolean ->
            hapticFeedback.performHapticFeedback(
                if (success) HapticFeedbackType.TextHandleMove else HapticFeedbackType.LongPress
            )
        }
    }
    // Play, grade and retry coroutines run in this composition-bound scope and are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once per entry: it loads up to 10 words and stamps every copy
    // with the same lastStudiedAt. An empty result leaves questionStartAt at 0, and currentWord
    // becomes null.
    LaunchedEffect(Unit) {
        AppAnalytics.sessionStarted(StudyMode.LISTENING)
        val details = app.wordRepository.getWordsForStudy(StudyMode.LISTENING, 10)
        val now = System.currentTimeMillis()
        wordDetails.value = details.map { it.copy(progress = it.progress.copy(lastStudiedAt = now)) }
        isLoading.value = false
        if (details.isNotEmpty()) questionStartAt.value = now
    }

    // getOrNull gives null instead of throwing while the list is still empty, either during
    // loading or after an empty load.
    val currentWord = wordDetails.value.getOrNull(currentIndex.intValue)
    // Recomputed only when the word changes; it is null when the word has no active example, and
    // that null is still passed to playListeningExample.
    val example = remember(currentWord) {
        currentWord?.examples?.firstOrNull { it.isActive() }
    }

    // Checked before the Scaffold so the whole quiz UI is replaced. Only advance sets this flag,
    // and only from the last question.
    if (isSessionComplete.value) {
        ListeningQuizCompleteScreen(
            correctCount = correctCount.intValue,
            incorrectCount = incorrectCount.intValue,
            total = wordDetails.value.size,
            onDismiss = { navController.popBackStack() }
        )
        return
    }

    // The top bar shows a 1-based position, for example index 0 of 10 shows 1/10, and 0 when there
    // are no words.
    Scaffold(
        topBar = {
            StudyIntentBar(
                title = "听录",
                progress = if (wordDetails.value.isEmpty()) 0 else currentIndex.intValue + 1,
                total = wordDetails.value.size,
                tipKey = "study.listening",
                onBack = { navController.popBackStack() }
            )
        }
    ) { padding ->
        if (isLoading.value) {
            // The padded box keeps the spinner clear of the top bar; return@Scaffold exits only
            // the content lambda, not the composable.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppColors.primary)
            }
            return@Scaffold
        }

        // After loading, a null word can only mean an empty batch, because the index never runs
        // past the list.
        if (currentWord == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "没有可用的听力材料",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppFont.heading
                    )
                    Spacer(Modifier.height(AppSpacing.base))
                    GradientButton(text = "返回", onClick = { navController.popBackStack() })
                }
            }
            return@Scaffold
        }

        // The column is width-limited by practiceContentWidth and scrolls, so the revealed example
        // and feedback can grow past the screen height.
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .practiceContentWidth()
                    .padding(horizontal = AppSpacing.base)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fraction counts the current question as done, for example index 2 of 10
                // gives 3/10 = 0.3, so the last question shows a full bar before it is answered.
                StudyProgressBar(
                    progress = if (wordDetails.value.isEmpty()) 0f else
                        (currentIndex.intValue + 1).toFloat() / wordDetails.value.size
                )
                Spacer(modifier = Modifier.height(AppSpacing.sm))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The two pills show running tallies that change only when a grading coroutine
                    // finishes.
                    Surface(
                        shape = RoundedCornerShape(AppRadius.full),
                        color = AppColors.rateGoodBg
                    ) {
                        Text(
                            text = "正确 ${correctCount.intValue}",
                            modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = 2.dp),
                            color = AppColors.rateGood,
                            style = AppFont.small
                        )
                    }
                    Spacer(modifier = Modifier.width(AppSpacing.md))
                    Surface(
                        shape = RoundedCornerShape(AppRadius.full),
                        color = AppColors.rateAgainBg
                    ) {
                        Text(
                            text = "错误 ${incorrectCount.intValue}",
                            modifier = Modifier.padding(horizontal = AppSpacing.md, vertical = 2.dp),
                            color = AppColors.rateAgain,
                            style = AppFont.small
                        )
                    }
                }
                // Speed chip row; the chosen rate applies to the audio service for all later
                // playback, not just the current word.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.sm),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The exact float comparison works because speedRate is only ever set from
                    // these same literals.
                    listOf(0.8f to "0.8x", 1.0f to "1.0x", 1.2f to "1.2x", 1.5f to "1.5x").forEach { (rate, label) ->
                        val isSelected = speedRate.floatValue == rate
                        Surface(
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .clickable {
                                    speedRate.floatValue = rate
                                    app.audioService.setSpeedRate(rate)
                                },
                            shape = RoundedCornerShape(AppRadius.full),
                            color = if (isSelected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant,
                            border = if (isSelected) BorderStroke(0.dp, Color.Transparent) else BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            Text(
                                text = label,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = AppFont.small
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(AppSpacing.md))

                PracticeQuestionCard {
                    Text(text = "听一听，这个单词什么意思？", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.small)
                    Spacer(modifier = Modifier.height(AppSpacing.md))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // hasPlayed is set after playListeningExample returns in the same
                        // coroutine, so the options appear only once that call has finished.
                        IconButton(onClick = {
                            scope.launch {
                                playListeningExample(example, app, currentWord)
                                hasPlayed.value = true
                            }
                        }) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "播放音频",
                                tint = AppColors.primary,
                                modifier = Modifier.size(32.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(AppSpacing.sm))
                        Text(
                            text = "点击播放收听",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppFont.body
                        )
                    }
                }

                // The example sentence and its translation show only after an answer and only when
                // the word has an active example.
                if (isRevealed.value && example != null) {
                    Spacer(modifier = Modifier.height(AppSpacing.md))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(AppRadius.sm),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(modifier = Modifier.padding(AppSpacing.md)) {
                            Text(text = example.highlightedText, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)
                            Text(text = example.translationZh, color = AppColors.alertSuccess, style = AppFont.small)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(AppSpacing.xxl))

                // Inside this branch currentWord is non-null, because the null case returned
                // earlier.
                if (hasPlayed.value) {
                    // Keyed on the index only, so the options keep their order across
                    // recompositions and are reshuffled per question. The list takes up to three
                    // other words' meanings, adds the correct one, removes duplicates and
                    // shuffles. A batch of 10 gives 4 options, a batch of 2 gives 2, and a batch
                    // of 1 gives only the correct meaning.
                    val options = remember(currentIndex.intValue) {
                        val correct = currentWord.word.primaryMeaning
                        val others = wordDetails.value.filter { it != currentWord }.shuffled().take(3).map { it.word.primaryMeaning }
                        (others + correct).distinct().shuffled()
                    }
                    // isRevealed and selectedOption are set right away, before the coroutine
                    // starts, so the highlight shows at once and a second tap while grading is
                    // pending is ignored. The local comparison drives only the haptic pulse, while
                    // the tallies follow resolved.isCorrect from the grader.
                    val submitOption = remember(scope, sessionClock, grader, currentWord, options, haptic, sessionId) {
                        { option: String ->
                            if (!isRevealed.value) {
                                isRevealed.value = true
                                selectedOption.value = option
                                val isOptionCorrect = options.isNotEmpty() && option == currentWord.word.primaryMeaning
                                scope.launch {
                                    haptic(isOptionCorrect)
                                    val resolved = resolveListeningAnswer(
                                        grader = grader,
                                        word = currentWord,
                                        chosenOption = option,
                                        correctMeaning = currentWord.word.primaryMeaning,
                                        options = options,
                                        questionStartedAt = questionStartAt.value,
                                        sessionId = sessionId,
                                    )
                                    outcome.value = resolved
                                    if (resolved.isCorrect) {
                                        correctCount.intValue++
                                    } else {
                                        incorrectCount.intValue++
                                    }
                                }
                            }
                        }
                    }
                    // There are at most four options (three others plus the correct one), so
                    // getOrElse's empty label is never reached here.
                    val optionLabels = listOf("A", "B", "C", "D")
                    options.forEachIndexed { idx, option ->
                        PracticeOptionRow(
                            revealed = isRevealed.value,
                            isCorrectOption = option == currentWord.word.primaryMeaning,
                            isSelectedOption = option == selectedOption.value,
                            onClick = { submitOption(option) },
                            label = optionLabels.getOrElse(idx) { "" },
                        ) {
                            Text(text = option, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)
                        }
                        Spacer(modifier = Modifier.height(AppSpacing.sm))
                    }
                }

                if (isRevealed.value) {
                    // Nothing shows while grading is pending, because outcome is still null; the
                    // card appears only if the grader returned feedback.
                    outcome.value?.feedback?.let {
                        Spacer(modifier = Modifier.height(AppSpacing.sm))
                        ErrorFeedbackCard(
                            feedback = it,
                            onRetry = { scope.launch { retryListeningQuestion(app, currentWord) } },
                        )
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.sm))
                    // Replays the same example or word audio as the play button, without touching
                    // hasPlayed or the answer state.
                    OutlinedButton(
                        onClick = { scope.launch { playListeningExample(example, app, currentWord) } },
                        shape = RoundedCornerShape(AppRadius.full),
                        border = BorderStroke(1.dp, AppColors.primary)
                    ) {
                        Icon(imageVector = Icons.Default.Refresh, contentDescription = "重听", tint = AppColors.primary)
                        Spacer(modifier = Modifier.width(AppSpacing.xs))
                        Text(text = "重听", color = AppColors.primary)
                    }
                    // Keyed only on app and sessionClock, because it reads every other value
                    // through remembered state holders when it is called. On the last question it
                    // marks the session complete, reports analytics, records the session with
                    // nearMiss fixed at 0, and logs it as complete only if there were no wrong
                    // answers. All of this runs directly inside the click or auto-advance
                    // callback.
                    val advance: () -> Unit = remember(app, sessionClock) {
                        {
                            if (currentIndex.intValue < wordDetails.value.size - 1) {
                                // Stopping audio before the index changes keeps the previous word
                                // from playing over the next question.
                                app.audioService.stop()
                                currentIndex.intValue++
                                hasPlayed.value = false
                                isRevealed.value = false
                                selectedOption.value = null
                                outcome.value = null
                                // Restarting the timer here means a question's time runs from when
                                // it appears, not from when its audio plays.
                                questionStartAt.value = System.currentTimeMillis()
                            } else {
                                isSessionComplete.value = true
                                AppAnalytics.sessionFinished(
                                    StudyMode.LISTENING,
                                    wordDetails.value.size,
                                    correctCount.intValue,
                                )
                                val result = app.sessionStore.recordSession(
                                    context = app.applicationContext,
                                    mode = StudyMode.LISTENING.name,
                                    total = wordDetails.value.size,
                                    correct = correctCount.intValue,
                                    nearMiss = 0,
                                    wrong = incorrectCount.intValue,
                                    durationSeconds = sessionClock.durationSeconds(),
                                )
                                app.progressDao.recordLearningSessionLog(
                                    result = result,
                                    isComplete = incorrectCount.intValue == 0,
                                )
                            }
                        }
                    }
                    // AutoAdvanceOnCorrect gets the index, the revealed state and the grader's
                    // correctness, which reads as false until an outcome arrives.
                    val autoAdvance = rememberAutoAdvanceEnabled()
                    AutoAdvanceOnCorrect(
                        index = currentIndex.intValue,
                        enabled = autoAdvance,
                        revealed = isRevealed.value,
                        isCorrect = outcome.value?.isCorrect ?: false,
                        onAdvance = advance,
                    )
                    // The manual button's label switches to the results text on the last question,
                    // where advance finishes the session instead of moving on.
                    if (AnswerAutoAdvance.showsNextButton(enabled = autoAdvance, isCorrect = outcome.value?.isCorrect ?: false)) {
                        Spacer(modifier = Modifier.height(AppSpacing.base))
                        PracticePrimaryButton(
                            text = if (currentIndex.intValue < wordDetails.value.size - 1) "下一题" else "查看结果",
                            onClick = advance,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(AppSpacing.xl))
            }
        }
    }
}

/**
 * Summary screen that shows the correct and wrong totals and the accuracy; onDismiss decides where
 * the user goes next.
 */
@Composable
internal fun ListeningQuizCompleteScreen(
    correctCount: Int,
    incorrectCount: Int,
    total: Int,
    onDismiss: () -> Unit
) {
    // The scale starts at 0, so the icon is invisible until the entrance animation runs.
    val scale = remember { Animatable(0f) }
    // Accuracy is truncated, not rounded: 7 of 10 gives 70, and 2 of 3 gives 66.67, shown as 66. A
    // total of 0 short-circuits to 0.
    val accuracyPercent = if (total > 0) (correctCount.toDouble() / total * 100).toInt() else 0

    val hapticFeedback = LocalHapticFeedback.current

    // Runs once on entry. Each animateTo suspends until it finishes, so the icon grows to 1.2 over
    // 300 ms and then settles to 1.0 over 200 ms.
    LaunchedEffect(Unit) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        scale.animateTo(1.2f, animationSpec = tween(300))
        scale.animateTo(1.0f, animationSpec = tween(200))
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.contentPadding)
                .padding(vertical = AppSpacing.xxxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Scaling in graphicsLayer changes only the drawing, so the animation does not
            // re-measure or move the text below.
            Icon(
                imageVector = Icons.Default.GraphicEq,
                contentDescription = "听力完成",
                tint = AppColors.primary,
                modifier = Modifier
                    .size(80.dp)
                    .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            )

            Spacer(modifier = Modifier.height(AppSpacing.base))

            Text(text = "听力练习完成", color = MaterialTheme.colorScheme.onSurface, style = AppFont.heading)

            Spacer(modifier = Modifier.height(AppSpacing.xl))

            // The large figure shows correct answers over the batch size passed in by the quiz.
            Text(
                text = "$correctCount / $total",
                color = MaterialTheme.colorScheme.onSurface,
                style = AppFont.displayLarge
            )
            Text(text = "正确率 ${accuracyPercent}%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body)

            Spacer(modifier = Modifier.height(AppSpacing.xl))

            // A flat outlined card with no elevation that splits the result into correct and wrong
            // columns.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppRadius.md)),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                shape = RoundedCornerShape(AppRadius.md),
                border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppSpacing.base),
                    horizontalArrangement = Arrangement.SpaceAround
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "$correctCount", color = AppColors.rateGood, style = AppFont.stat)
                        Text(text = "正确", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.small)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = "$incorrectCount", color = AppColors.rateAgain, style = AppFont.stat)
                        Text(text = "错误", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.small)
                    }
                }
            }

            Spacer(modifier = Modifier.height(AppSpacing.xxxl))

            // Dismissing hands control back to the caller, and the quiz screen passes a back-stack
            // pop here.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(AppSpacing.buttonHeight),
                shape = RoundedCornerShape(AppRadius.full),
                border = BorderStroke(1.dp, AppColors.primary),
                colors = ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Text(text = "返回", color = AppColors.primary, style = AppFont.button)
            }
        }
    }
}
