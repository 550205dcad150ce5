/*
 * Three-round workout over one batch of words: recognise by flipping the card and rating it,
 * pick the meaning of the word heard, then write the kana for the meaning shown. A wrong answer
 * shows the word until the learner continues. A short title marks each new round; the result page
 * lists each round's accuracy. Study time is credited when the screen leaves.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * Drives the workout from one WorkoutViewModel. Its uiState flow is collected here, and a single
 * when picks what to draw: loading, the result page, the empty notice, a round title or the
 * question page, checked in that order. User actions call view-model methods, and the page redraws
 * from whatever state the flow emits next. Three effects sit beside the UI. One starts the batch
 * once, one plays audio in the listening round, and a disposable effect tied to the view model
 * does its work when the screen leaves.
 */
@Composable
fun WorkoutScreen(
    navController: NavController,
    level: String,
    viewModel: WorkoutViewModel = viewModel { WorkoutViewModel() },
) {
    // collectAsState turns the view model's flow into Compose state, so each emitted state
    // recomposes the screen, and the by delegate reads the current value.
    val state by viewModel.uiState.collectAsState()
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps this flag across configuration changes, so init runs once for the
    // screen and not again after a rotation; a later change of level reruns the effect but finds
    // started already true.
    var started by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(level) {
        if (!started) viewModel.init(level)
        started = true
    }
    // Keyed on the view model, so the effect is set up once per view model instance; its disposal
    // runs when the screen leaves composition or a different view model is passed in.
    DisposableEffect(viewModel) { StudyTimeFlushOnDispose(viewModel) }
    // The listening round plays each word as it appears.
    LaunchedEffect(state.currentRound, state.currentIndex, state.showRoundTransition) {
        val word = state.currentWord
        // The keys restart the effect for each new word. While the round title is up nothing
        // plays; when showRoundTransition turns from true to false the key changes, so the first
        // listening word plays only after the title page is gone.
        if (state.currentRound == WorkoutRound.LISTEN && !state.showRoundTransition && word != null) {
            playListenRoundWord(app, word)
        }
    }

    // The back arrow only pops the navigation stack; leaving composition is what triggers the
    // dispose effect above.
    Scaffold(topBar = { StudyTopBar("一键训练", onBack = { navController.popBackStack() }) }) { padding ->
        when {
            // Branches are tried top to bottom, so loading wins over everything and the result
            // page is shown even before the empty-words check.
            state.isLoading -> StudyLoading(padding)
            // Figures are label and value pairs: one per round from accuracySummary as "count ·
            // percent", then the duration row appended last, so three rounds give four rows.
            state.isCompleted -> StudyResult(
                title = "训练完成",
                figures = state.accuracySummary.rounds.map { it.label to "${it.countText} · ${it.percentText}" } +
                    listOf("学习时长" to "${state.durationSeconds} 秒"),
                primaryText = "再练一组",
                onPrimary = viewModel::restart,
                secondaryText = "返回",
                onSecondary = { navController.popBackStack() },
                padding = padding,
            )
            // Reached only when not loading and not completed; with no words, neither the round
            // title nor the question page is ever composed.
            state.words.isEmpty() -> StudyEmpty("这一级暂时没有可训练的词", { navController.popBackStack() }, padding)
            // While showRoundTransition is set, only the new round's title is drawn, centred, and
            // the question content is left out.
            state.showRoundTransition -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(state.currentRound.title, style = AppFont.title, color = AppColors.primary)
            }
            else -> {
                // If there is no current word, the content lambda returns early and the scaffold
                // body stays empty.
                val detail = state.currentWord ?: return@Scaffold
                Column(
                    Modifier.fillMaxSize().padding(padding).padding(horizontal = AppSpacing.base)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                ) {
                    StudyProgressBar(progress = state.progress)
                    Text(state.currentRound.title, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // True when any of the three rounds' wrong-answer flags is up; it hides the
                    // rating buttons below and adds the continue button at the end.
                    val wrongPopup = state.showRecognizeWrongPopup || state.showListenWrongPopup || state.showSpellWrongPopup
                    when (state.currentRound) {
                        WorkoutRound.RECOGNIZE -> {
                            // Before the flip, both the card face and the bar call the same
                            // flipCard.
                            if (!state.isCardFlipped) {
                                RecallFirstCardFace(detail.word, onReveal = viewModel::flipCard)
                                RevealAnswerBar(onReveal = viewModel::flipCard)
                            } else {
                                // After the flip the answer card stays visible, but the rating row
                                // is withheld while a wrong popup is showing, so the learner must
                                // press continue first.
                                WordAnswerCard(detail)
                                if (!wrongPopup) {
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                                        // Both buttons go to markRecognize: false for 不认识, true
                                        // for 认识.
                                        OutlinedButton(onClick = { viewModel.markRecognize(false) }, modifier = Modifier.weight(1f)) { Text("不认识") }
                                        OutlinedButton(onClick = { viewModel.markRecognize(true) }, modifier = Modifier.weight(1f)) { Text("认识") }
                                    }
                                }
                            }
                        }
                        WorkoutRound.LISTEN -> {
                            PracticeQuestionCard(decorated = false) {
                                // A tap replays the word in a coroutine from
                                // rememberCoroutineScope, making the same call the effect above
                                // makes on its own.
                                IconButton(onClick = { scope.launch { playListenRoundWord(app, detail) } }, modifier = Modifier.size(64.dp)) {
                                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "播放", tint = AppColors.primary, modifier = Modifier.size(40.dp))
                                }
                                Text("听音选出意思", style = AppFont.caption)
                                // The word stays hidden until showListenAnswer is set, then shows
                                // kanji when present, else kana.
                                if (state.showListenAnswer) Text(detail.word.kanji ?: detail.word.kana, style = AppFont.jpTitle)
                            }
                            // Option letters come from 'A' + i, so indexes 0, 1 and 2 are labelled
                            // A, B and C. Once the answer is revealed, each row knows whether it
                            // is the correct one and whether it was picked.
                            state.listenOptions.forEachIndexed { i, option ->
                                PracticeOptionRow(
                                    revealed = state.showListenAnswer,
                                    isCorrect = i == state.listenCorrectIndex,
                                    isSelected = state.listenSelectedIndex == i,
                                    onClick = { viewModel.selectListenOption(i) },
                                    letter = ('A' + i).toString(),
                                ) { color -> Text(option, color = color, style = AppFont.body) }
                            }
                        }
                        WorkoutRound.OUTPUT -> {
                            PracticeQuestionCard(decorated = false) {
                                Text(detail.word.primaryMeaning, style = AppFont.title2)
                                Text("写出假名", style = AppFont.caption)
                            }
                            // The field locks once the result is shown. The keyboard Done action
                            // calls submitSpell directly, while the confirm button below is
                            // enabled only for non-blank input.
                            OutlinedTextField(
                                value = state.spellInput,
                                onValueChange = viewModel::updateSpellInput,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.showSpellResult,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { viewModel.submitSpell() }),
                            )
                            if (state.showSpellResult) {
                                // A correct answer shows 正确 in the success colour; a wrong one
                                // shows the expected kana after 正确答案：.
                                Text(
                                    if (state.spellCorrect) "正确" else "正确答案：${detail.word.kana}",
                                    color = if (state.spellCorrect) AppColors.success else AppColors.rateAgain,
                                    style = AppFont.heading,
                                )
                            } else {
                                PracticePrimaryButton("确认", onClick = viewModel::submitSpell, enabled = state.spellInput.isNotBlank())
                            }
                        }
                    }
                    if (wrongPopup) {
                        // In the recognise round the flipped card already shows WordAnswerCard, so
                        // it is added here only for the listen and output rounds.
                        if (state.currentRound != WorkoutRound.RECOGNIZE) WordAnswerCard(detail)
                        // continueAfterWrongPopup is the only way forward from a wrong answer on
                        // this page.
                        PracticePrimaryButton("继续", onClick = viewModel::continueAfterWrongPopup)
                    }
                    // Extra room at the end of the scroll, so the last button does not sit flush
                    // with the bottom edge.
                    Spacer(Modifier.height(AppSpacing.xl))
                }
            }
        }
    }
}
