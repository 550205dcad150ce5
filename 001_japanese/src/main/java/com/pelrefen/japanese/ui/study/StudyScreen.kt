/*
 * The word-study session screen. One StudyViewModel runs the session; this screen starts it in
 * one of three ways (a level and mode, a list of word ids, or the saved session to resume) and
 * draws the current word in the form its mode asks for: a flashcard with ratings (classic,
 * simple, Chinese trap), a listening card, spelling, a four-choice test, fill-in-the-blank or a
 * sentence puzzle. Intervention cards, routed questions and suspected-known checks take the place
 * of the flashcard when the session has them. StudyModeScreen sends the modes that have their own
 * screen (dictation, grind, workout, browse, review) there.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.algorithm.FillBlankQuestion
import com.pelrefen.japanese.domain.algorithm.JapaneseSentenceTokenizer
import com.pelrefen.japanese.domain.model.ActionButtonId
import com.pelrefen.japanese.domain.model.GestureBindings
import com.pelrefen.japanese.domain.model.GestureTrigger
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.StudyLayoutPreset
import com.pelrefen.japanese.domain.model.StudyMode
import com.pelrefen.japanese.domain.model.SwipeAction
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.service.JapaneseMorphTokenizer
import com.pelrefen.japanese.service.JapaneseTextSplitter
import com.pelrefen.japanese.ui.components.ErrorFeedbackCard
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.components.PracticeOptionRow
import com.pelrefen.japanese.ui.components.PracticePrimaryButton
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyCounterText
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.settings.CustomizationPrefs
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.util.HapticType
import com.pelrefen.japanese.ui.util.rememberHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry of the study route: modes with their own screen go there, every other mode runs a
 * [StudyScreen] session. [modeRaw] is a StudyMode.rawValue; an unknown value falls back to
 * classic.
 */
@Composable
fun StudyModeScreen(navController: NavController, level: String, modeRaw: String) {
    // A missing or unknown rawValue becomes CLASSIC before the match, so the branches below always
    // see a real mode.
    when (val mode = StudyMode.fromRawValue(modeRaw) ?: StudyMode.CLASSIC) {
        StudyMode.DICTATION -> DictationScreen(navController)
        StudyMode.GRIND -> GrindScreen(navController, level)
        StudyMode.WORKOUT -> WorkoutScreen(navController, level)
        StudyMode.BROWSE -> BrowseScreen(navController, level)
        StudyMode.REVIEW -> ReviewScreen(navController, level)
        StudyMode.CONJUGATION -> ConjugationDrillScreen(level, navController)
        else -> StudyScreen(navController, level = level, mode = mode)
    }
}

/**
 * A study session. With [wordIds] the session studies those words ([mode] TEST makes it a scoped
 * test over them); with [resume] it restores the saved session and goes back when there is none;
 * otherwise it draws words of [level] for [mode].
 */
@Composable
fun StudyScreen(
    navController: NavController,
    level: String = "N5",
    mode: StudyMode = StudyMode.CLASSIC,
    wordIds: List<Long>? = null,
    resume: Boolean = false,
    viewModel: StudyViewModel = viewModel { StudyViewModel() },
) {
    // All card content is read from this one state, so each view model update recomposes the whole
    // session view.
    val state by viewModel.uiState.collectAsState()
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()
    // A test waits for its settings before any word is loaded.
    var testStarted by rememberSaveable { mutableStateOf(mode != StudyMode.TEST) }
    // Saved with the back stack entry, so coming back from another screen keeps the session.
    var started by rememberSaveable { mutableStateOf(false) }
    // Keyed on all four route inputs, but the saved started flag lets the start run only once per
    // back stack entry, even after recreation.
    LaunchedEffect(level, mode, wordIds, resume) {
        if (started) return@LaunchedEffect
        // Set before the start call, so if the effect restarts, for example for changed keys, no
        // second session is started.
        started = true
        when {
            // Resuming with nothing saved leaves the screen at once instead of showing an empty
            // session.
            resume -> if (!viewModel.restoreSession()) navController.popBackStack()
            // A scoped test only prepares here. The words load later, when TestSetup calls
            // startTest, because testStarted begins false for TEST.
            wordIds != null && mode == StudyMode.TEST -> viewModel.prepareScopedTest(wordIds, level)
            wordIds != null -> viewModel.initSessionWithWordIds(wordIds, mode)
            else -> viewModel.initSession(level, mode)
        }
    }
    DisposableEffect(viewModel) { StudyFlushStudyTimeOnDispose(viewModel) }
    // A resumed session shows the mode it was saved in, read from the saved summary.
    val shownMode = remember(resume) {
        // Read once for each value of resume. The saved summary's mode replaces the route mode
        // only when resuming and a summary with a mode exists.
        if (resume) StudyViewModel.pendingSummary(app.prefs("settings"), app.authService.currentUserId)?.mode ?: mode else mode
    }
    // Shortcut keys (StudyKeyMap) drive the card in the modes that type nothing.
    val keyShortcutsEnabled = shownMode in KEY_SHORTCUT_MODES
    val focusRequester = remember { FocusRequester() }
    // The bindings and preset below use prefs as their remember key, so they are read again only
    // when the prefs object itself changes.
    val prefs = LocalPlatformContext.current.prefs("settings")
    val bindings = remember(prefs) { CustomizationPrefs.readGestureBindings(prefs) }
    val preset = remember(prefs) { CustomizationPrefs.readActiveLayoutPreset(prefs) }
    val clipboard = LocalClipboardManager.current
    val haptic = rememberHaptic()
    // rememberUpdatedState gives performStudyAction a State that holds the latest flip state, even
    // inside key handlers captured earlier.
    val answerHidden = rememberUpdatedState(!state.isFlipped)
    // Listening mode speaks every word as it appears.
    LaunchedEffect(state.currentIndex, state.wordDetails) {
        val word = state.currentWord
        if (shownMode == StudyMode.LISTEN && word != null) playListenWord(app, word.word)
    }

    // The classic and simple cards carry the word's note, read for each word; 笔记 edits it.
    val noteWord = state.currentWord?.word
    // Reset to an empty string for each new word id, then filled by the effect below. A missing
    // progress row or note stays empty.
    val cardNoteText = remember(noteWord?.id) { mutableStateOf("") }
    LaunchedEffect(noteWord?.id) { noteWord?.let { cardNoteText.value = app.wordRepository.getProgress(it.id)?.note.orEmpty() } }
    var noteOpen by remember { mutableStateOf(false) }
    // onNote is null outside classic and simple, which hides the note control on the card and in
    // the preset buttons.
    val onNote = { noteOpen = true }.takeIf { shownMode == StudyMode.CLASSIC || shownMode == StudyMode.SIMPLE }
    if (noteOpen && noteWord != null) {
        // Seeded from the card's note and kept per word id, so reopening the dialog for the same
        // word shows the last saved text.
        var draft by remember(noteWord.id) { mutableStateOf(cardNoteText.value) }
        AlertDialog(
            onDismissRequest = { noteOpen = false },
            title = { Text("笔记") },
            text = { OutlinedTextField(draft, { draft = it }, minLines = 3, placeholder = { Text("写点自己的理解，清空即删除") }) },
            confirmButton = {
                TextButton(onClick = {
                    cardNoteText.value = draft
                    noteOpen = false
                    scope.launch {
                        // Simple and classic mode save through their own update functions. The
                        // card text was already set before this launch, so it shows the new note
                        // at once.
                        if (shownMode == StudyMode.SIMPLE) updateSimpleNote(app, noteWord, cardNoteText)
                        else updateClassicNote(app, noteWord, cardNoteText)
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { noteOpen = false }) { Text("取消") } },
        )
    }

    state.unlockedAchievement?.let { AchievementDialog(it, viewModel::dismissAchievementOverlay) }
    // 继续 and dismissing the dialog both call dismissGroupComplete; 结束 ends the session early
    // instead.
    if (state.showGroupComplete) {
        AlertDialog(
            onDismissRequest = viewModel::dismissGroupComplete,
            confirmButton = { TextButton(onClick = viewModel::dismissGroupComplete) { Text("继续") } },
            dismissButton = { TextButton(onClick = viewModel::endSessionEarly) { Text("结束") } },
            title = { Text("本组完成") },
            text = { Text("答对 ${state.correctCount}，答错 ${state.incorrectCount}") },
        )
    }

    Scaffold(
        topBar = {
            StudyTopBar(shownMode.displayName, onBack = { navController.popBackStack() }) {
                if (state.wordDetails.isNotEmpty() && !state.isSessionComplete) {
                    // The heart reflects state.isFavorite, so the icon changes only after the view
                    // model updates the state.
                    IconButton(onClick = viewModel::toggleFavorite) {
                        Icon(
                            if (state.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = "收藏",
                            tint = AppColors.rateAgain,
                        )
                    }
                    // Counts against totalWords rather than the loaded list size, so a test shows
                    // its chosen question count.
                    StudyCounterText(state.currentIndex + 1, state.totalWords, Modifier.padding(end = AppSpacing.base))
                }
            }
        },
    ) { padding ->
        when {
            // Tested first, so an unstarted test shows its setup whatever the loading state.
            // testStarted is set before startTest, which moves the screen on to loading.
            !testStarted -> TestSetup(state.testWordCount, padding) { count ->
                testStarted = true
                viewModel.startTest(count)
            }
            state.isLoading -> StudyLoading(padding)
            // Completion is tested before emptiness, so a finished session shows its result page.
            state.isSessionComplete -> StudyResult(
                title = "本次学习完成",
                figures = listOf(
                    "答对" to "${state.correctCount}",
                    "答错" to "${state.incorrectCount}",
                    "新学" to "${state.sessionLearned}",
                    "复习" to "${state.sessionReviewed}",
                    "用时" to "${state.durationSeconds} 秒",
                ),
                primaryText = "返回",
                onPrimary = { navController.popBackStack() },
                padding = padding,
            )
            // The view model's shortage message replaces the default text when it is set.
            state.wordDetails.isEmpty() -> StudyEmpty(
                state.wordShortageMessage ?: "这里暂时没有可学的词，换个等级试试",
                { navController.popBackStack() },
                padding,
            )
            else -> {
                // With no current word, the content lambda returns and nothing is drawn.
                val detail = state.currentWord ?: return@Scaffold
                // Asked again on each card and flip: a clicked button takes the focus away.
                LaunchedEffect(state.currentIndex, state.isFlipped) { runCatching { focusRequester.requestFocus() } }
                val intervention = state.activeIntervention
                val routed = state.currentRouted
                // Intervention cards and routed questions scroll by themselves; a scrolling parent
                // would measure them with an unbounded height.
                val selfScrolling = intervention != null || routed != null
                // A flipped flashcard rates with the buttons the active layout preset places.
                val presetButtons = state.isFlipped && !selfScrolling && !state.isSuspectedKnownCurrent && shownMode in FLASHCARD_MODES
                // A Box, so the preset buttons can be drawn on top of the scrolling column.
                Box(Modifier.fillMaxSize().padding(padding)) {
                    // focusRequester comes before focusable, so the requester targets this
                    // focusable node, and onKeyEvent sees the keys while the column holds focus.
                    // The handler returns false outside the shortcut modes, which lets the key
                    // pass on.
                    Column(
                        Modifier.fillMaxSize().padding(horizontal = AppSpacing.base)
                            .focusRequester(focusRequester)
                            .focusable()
                            .onKeyEvent { event ->
                                keyShortcutsEnabled && handleStudyKey(
                                    event, state, bindings, haptic, viewModel, scope, clipboard, detail, navController, answerHidden, app,
                                )
                            }
                            .then(if (selfScrolling) Modifier else Modifier.verticalScroll(rememberScrollState())),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    ) {
                        StudyProgressBar(progress = state.progress)
                        // The shortage message stays visible above the card throughout the
                        // session, not only when no words load.
                        state.wordShortageMessage?.let { Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        when {
                            // Checked in order: an intervention replaces a routed question, which
                            // replaces a suspected-known check, which replaces the mode's own
                            // card.
                            intervention != null -> InterventionCard(intervention) { correct, selected ->
                                viewModel.finishIntervention(correct, selected)
                            }
                            // Counts as revealed once the view model has stored a grade for the
                            // answer.
                            routed != null -> RoutedQuestionContent(
                                question = routed,
                                detail = detail,
                                revealed = state.lastGrade != null,
                                feedback = state.lastFeedback,
                                onSubmit = viewModel::submitRoutedAnswer,
                                onNext = viewModel::nextWord,
                            )
                            state.isSuspectedKnownCurrent -> SuspectedKnownCard(detail, viewModel::answerSuspectedKnown)
                            shownMode == StudyMode.LISTEN -> ListenCard(detail, state.isFlipped, viewModel) {
                                scope.launch { playListenWord(app, detail.word) }
                            }
                            shownMode == StudyMode.SPELL -> SpellCard(detail, state, viewModel)
                            // A test question asks for spelling when the state says so; every
                            // other test question is four-choice.
                            shownMode == StudyMode.TEST && state.isTestSpelling -> SpellCard(detail, state, viewModel, test = true)
                            shownMode == StudyMode.TEST -> ChoiceCard(detail, state, viewModel, fillBlank = false)
                            shownMode == StudyMode.FILL_BLANK -> ChoiceCard(detail, state, viewModel, fillBlank = true)
                            shownMode == StudyMode.SENTENCE_PUZZLE -> PuzzleCard(detail, state, viewModel)
                            else -> FlashCard(detail, state, viewModel, presetButtons, cardNoteText.value.takeIf { onNote != null }, onNote) {
                                scope.launch { playClassicWord(app, detail.word) }
                            }
                        }
                        // Shown under any card until 知道了 clears it through the view model.
                        state.missFeedback?.let { fb ->
                            ErrorFeedbackCard(feedback = fb)
                            TextButton(onClick = viewModel::dismissMissFeedback) { Text("知道了") }
                        }
                        // Shown only on the last card once it is graded. For example, with
                        // totalWords 10 it appears at currentIndex 9 after lastGrade is set.
                        if (state.canContinueBatches && state.currentIndex == state.totalWords - 1 && state.lastGrade != null) {
                            OutlinedButton(onClick = viewModel::startNextBatch) { Text("再来一批") }
                        }
                        TextButton(onClick = viewModel::endSessionEarly) { Text("结束本次学习") }
                        // With preset buttons, 96 dp of space at the end lets the last controls
                        // scroll clear of the buttons drawn over the column.
                        Spacer(Modifier.height(if (presetButtons) 96.dp else AppSpacing.xl))
                    }
                    // Drawn after the Column inside the Box, so these buttons lie on top of the
                    // card.
                    if (presetButtons) {
                        PresetButtons(
                            preset,
                            if (state.ratingScaleTwo) listOf(ReviewRating.AGAIN, ReviewRating.FAMILIAR) else ReviewRating.entries,
                            rememberIntervalPreview(detail.word.id),
                            state.isFavorite,
                            onRate = { viewModel.recordRating(it); viewModel.nextWord() },
                            onFavorite = viewModel::toggleFavorite,
                            onNote = onNote,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TestSetup(defaultCount: Int, padding: androidx.compose.foundation.layout.PaddingValues, onStart: (Int) -> Unit) {
    // Starts at the view model's default count. If that is not 10, 20 or 30, no chip is selected
    // and 开始测试 starts with the default.
    var count by remember { mutableStateOf(defaultCount) }
    Column(
        Modifier.fillMaxSize().padding(padding).padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        Text("题目数量", style = AppFont.heading)
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            listOf(10, 20, 30).forEach { n ->
                FilterChip(selected = count == n, onClick = { count = n }, label = { Text("$n 题") })
            }
        }
        GradientButton("开始测试", onClick = { onStart(count) })
    }
}

// Classic, simple and Chinese-trap flashcard: the word first, then the answer, the note (classic
// and simple) and the ratings, unless the layout preset places them ([presetButtons]).
@Composable
private fun FlashCard(
    detail: WordDetail,
    state: StudyUiState,
    viewModel: StudyViewModel,
    presetButtons: Boolean = false,
    note: String? = null,
    onEditNote: (() -> Unit)? = null,
    onPlay: () -> Unit,
) {
    // Both reveal paths call revealAnswer before flipCard, so the view model records the reveal
    // before the card turns.
    if (!state.isFlipped) {
        RecallFirstCardFace(detail.word, onReveal = { viewModel.revealAnswer(); viewModel.flipCard() })
        RevealAnswerBar(onReveal = { viewModel.revealAnswer(); viewModel.flipCard() })
    } else {
        WordAnswerCard(detail)
        IconButton(onClick = onPlay) { Icon(Icons.AutoMirrored.Filled.VolumeUp, "播放", tint = AppColors.primary) }
        // The Chinese trap hint appears only when the word has a non-blank one.
        detail.word.chineseTrap?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = AppFont.caption, color = AppColors.rateAgain)
        }
        if (note != null && onEditNote != null) {
            // An empty note shows 写笔记; otherwise the button shows the note itself after 笔记：.
            TextButton(onClick = onEditNote) { Text(if (note.isEmpty()) "写笔记" else "笔记：$note", style = AppFont.body) }
        }
        // The preset overlay draws the ratings, so the row below is skipped to avoid showing them
        // twice.
        if (presetButtons) return
        val ratings = if (state.ratingScaleTwo) listOf(ReviewRating.AGAIN, ReviewRating.FAMILIAR) else ReviewRating.entries
        // Each rating records the answer and then advances; the preview supplies the days shown on
        // each button.
        RatingButtonsRow(onRate = { viewModel.recordRating(it); viewModel.nextWord() }, ratings = ratings, days = rememberIntervalPreview(detail.word.id))
    }
}

// The rating buttons in [ratings], 收藏 and 笔记, each where [preset] puts it on the screen and
// only where the preset shows it (笔记 also only with [onNote]).
@Composable
private fun PresetButtons(
    preset: StudyLayoutPreset,
    ratings: List<ReviewRating>,
    days: Map<ReviewRating, Int>,
    isFavorite: Boolean,
    onRate: (ReviewRating) -> Unit,
    onFavorite: () -> Unit,
    onNote: (() -> Unit)?,
) {
    Box(Modifier.fillMaxSize().padding(AppSpacing.sm)) {
        // Only visible positions are drawn. Each percentage from 0 to 1 maps to a bias from -1 to
        // 1, so xPct 0.5 centres the button and xPct 1 puts it at the right edge.
        preset.positions.filterValues { it.visible }.forEach { (id, at) ->
            val place = Modifier.align(BiasAlignment(at.xPct.toFloat() * 2 - 1, at.yPct.toFloat() * 2 - 1))
            // A non-null rating marks the id as a rating button.
            val rating = id.getRating()
            when {
                // A rating outside the current scale, such as VAGUE on the two-point scale, draws
                // nothing even when the preset shows it.
                rating != null -> if (rating in ratings) RatingButton(rating, days[rating], onRate, place.width(96.dp))
                // The favourite button mirrors the same state as the heart in the top bar.
                id == ActionButtonId.FAVORITE -> FilledTonalButton(onClick = onFavorite, modifier = place) {
                    Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, tint = AppColors.rateAgain)
                    Text(id.label)
                }
                // Every id that is neither a rating nor FAVORITE reaches this branch. It draws a
                // note button with the id's own label, and only when onNote is set.
                onNote != null -> FilledTonalButton(onClick = onNote, modifier = place) {
                    Icon(Icons.Filled.Edit, null)
                    Text(id.label)
                }
            }
        }
    }
}

// A word the learner probably knows already: one tap says whether it is known.
@Composable
private fun SuspectedKnownCard(detail: WordDetail, onAnswer: (Boolean) -> Unit) {
    PracticeQuestionCard(decorated = false) {
        Text(detail.word.kanji ?: detail.word.kana, style = AppFont.jpTitle)
        Text("这个词你应该已经会了？", style = AppFont.caption)
    }
    // 不确定 answers false and 认识 answers true; the view model decides what follows.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        OutlinedButton(onClick = { onAnswer(false) }, modifier = Modifier.weight(1f)) { Text("不确定") }
        OutlinedButton(onClick = { onAnswer(true) }, modifier = Modifier.weight(1f)) { Text("认识") }
    }
}

// Listening: the word is heard first; the card shows it once flipped.
@Composable
private fun ListenCard(detail: WordDetail, flipped: Boolean, viewModel: StudyViewModel, onPlay: () -> Unit) {
    // The card shows only the play button and a prompt, never the word, until it is flipped.
    PracticeQuestionCard(decorated = false) {
        IconButton(onClick = onPlay, modifier = Modifier.size(64.dp)) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, "播放", tint = AppColors.primary, modifier = Modifier.size(40.dp))
        }
        Text("听音回想意思", style = AppFont.caption)
    }
    if (!flipped) {
        RevealAnswerBar(onReveal = viewModel::flipCard)
    } else {
        WordAnswerCard(detail)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Each button records the answer before advancing, so the answer belongs to the word
            // still shown.
            OutlinedButton(onClick = { viewModel.recordAnswer(false); viewModel.nextWord() }, modifier = Modifier.weight(1f)) { Text("没听出") }
            OutlinedButton(onClick = { viewModel.recordAnswer(true); viewModel.nextWord() }, modifier = Modifier.weight(1f)) { Text("听出来了") }
        }
    }
}

// Spelling: the meaning is shown and the kana typed; a test spelling question checks kanji input.
@Composable
private fun SpellCard(detail: WordDetail, state: StudyUiState, viewModel: StudyViewModel, test: Boolean = false) {
    // The same submit serves the keyboard's Done action and the confirm button, so both check the
    // same way.
    val submit = { if (test) viewModel.checkTestSpelling() else viewModel.checkSpelling() }
    PracticeQuestionCard(decorated = false) {
        Text(detail.word.primaryMeaning, style = AppFont.title2)
        Text("写出假名", style = AppFont.caption)
    }
    // Input is locked once a grade exists, so the graded answer cannot be edited afterwards.
    OutlinedTextField(
        value = state.spellInput,
        onValueChange = viewModel::updateSpellInput,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.lastGrade == null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
    )
    // The view model raises this hint when the input is not kana only.
    if (state.showSpellKanjiHint) Text("请只输入假名", color = AppColors.rateAgain, style = AppFont.caption)
    GradedFooter(detail, state, viewModel) {
        // A blank input cannot be submitted.
        PracticePrimaryButton("确认", onClick = submit, enabled = state.spellInput.isNotBlank())
    }
}

// Four choices: the meaning of the word (or the word for the meaning), or the word that fills
// the gap createFillBlank makes in its example (the meaning when it makes none).
@Composable
private fun ChoiceCard(detail: WordDetail, state: StudyUiState, viewModel: StudyViewModel, fillBlank: Boolean) {
    val word = detail.word
    val surface = word.kanji ?: word.kana
    PracticeQuestionCard(decorated = false) {
        // Remembered per word and per fill-blank flag, so the sentence is tokenised once per card,
        // not on every recomposition.
        val blank = remember(word.id, fillBlank) { if (fillBlank) fillBlankQuestion(detail) else null }
        when {
            // When the example yields no gap, or the word has no example, a fill-blank card falls
            // back to showing the meaning.
            blank != null -> Text(blank.displaySentence, style = AppFont.jpBody)
            fillBlank -> Text(word.primaryMeaning, style = AppFont.title2)
            state.isTestZhToJa -> Text(word.primaryMeaning, style = AppFont.title2)
            else -> Text(surface, style = AppFont.jpTitle)
        }
    }
    // Only choice questions have a single correct option string; fill-blank checks the word behind
    // each option instead.
    val correct = if (fillBlank) null else viewModel.testCorrectOption()
    state.testOptions.forEachIndexed { i, option ->
        val chosen = if (fillBlank) state.fillBlankInput == option && state.lastGrade != null else state.selectedOption == option
        PracticeOptionRow(
            revealed = state.lastGrade != null,
            isCorrect = if (fillBlank) state.testOptionWords[option]?.id == word.id else option == correct,
            isSelected = chosen,
            onClick = { if (fillBlank) viewModel.checkFillBlank(option) else viewModel.selectTestOption(option) },
            letter = ('A' + i).toString(),
        ) { color ->
            Column {
                Text(option, color = color, style = AppFont.body)
                // The reading line is drawn only when a reading exists for that option.
                state.testOptionReadings[option]?.let { Text(it, color = color, style = AppFont.caption) }
            }
        }
    }
    GradedFooter(detail, state, viewModel) {}
}

// The gap in the word's first example. The example may conjugate the word (出して for 出す), so
// createFillBlank gets the form the sentence uses, found by its dictionary form.
internal fun fillBlankQuestion(detail: WordDetail): FillBlankQuestion? {
    val surface = detail.word.kanji ?: detail.word.kana
    // With no example sentence there is no gap to make.
    val sentence = detail.examples.firstOrNull()?.sentenceJa ?: return null
    // The first token whose dictionary form equals the word gives the surface form the sentence
    // uses. If none matches, the word itself is blanked.
    val used = JapaneseMorphTokenizer.analyze(sentence).firstOrNull { it.lemma == surface }?.surface
    return JapaneseSentenceTokenizer.createFillBlank(sentence, used ?: surface)
}

// Sentence puzzle: the example is split into blocks that are tapped back into order.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PuzzleCard(detail: WordDetail, state: StudyUiState, viewModel: StudyViewModel) {
    val example = detail.examples.firstOrNull()
    if (example == null) {
        // Without an example there are no blocks to sort, so the card becomes a flashcard whose
        // play button does nothing.
        FlashCard(detail, state, viewModel) {}
        return
    }
    // Split once per word, so the block list and the indices below stay stable across
    // recompositions.
    val blocks = remember(detail.word.id) { JapaneseTextSplitter.splitJapaneseText(example.sentenceJa) }
    // Shuffled once per word; reshuffling on each recomposition would move the buttons under the
    // learner's finger.
    val shuffled = remember(detail.word.id) { blocks.indices.shuffled() }
    // Holds block indices in the order they were tapped, and is reset for each new word.
    var selected by remember(detail.word.id) { mutableStateOf(listOf<Int>()) }
    PracticeQuestionCard(decorated = false) {
        Text(example.sentenceZh, style = AppFont.body)
        Spacer(Modifier.height(AppSpacing.sm))
        // The built sentence is shown as the taps add blocks; before the first tap the prompt
        // takes its place.
        Text(selected.joinToString("") { blocks[it] }.ifEmpty { "点下面的词块排出句子" }, style = AppFont.jpBody)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        // Placed blocks leave the tray, so each block can be used once.
        shuffled.filter { it !in selected }.forEach { i ->
            OutlinedButton(onClick = { selected = PuzzleBlocks.placeBlock(selected, i, null) }, enabled = state.lastGrade == null) {
                Text(blocks[i])
            }
        }
    }
    GradedFooter(detail, state, viewModel) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Undo removes the last placed block, which returns it to the tray.
            OutlinedButton(
                onClick = { selected = PuzzleBlocks.removeBlockAt(selected, selected.lastIndex) },
                enabled = selected.isNotEmpty(),
                modifier = Modifier.weight(1f),
            ) { Text("撤销") }
            // The answer is the placed blocks joined with no separator, in tap order.
            val answer = selected.joinToString("") { blocks[it] }
            GradientButton(
                "确认",
                // The blocks leave out the punctuation, so the answer is checked against them in order.
                onClick = { viewModel.submitSentencePuzzle(answer, example.sentenceJa, answer == blocks.joinToString("")) },
                modifier = Modifier.weight(1f),
                enabled = selected.size == blocks.size,
            )
        }
    }
}

// Before grading shows [input]; after it, the verdict, any feedback and the way on.
@Composable
private fun GradedFooter(detail: WordDetail, state: StudyUiState, viewModel: StudyViewModel, input: @Composable () -> Unit) {
    // An ungraded card shows only its input; a graded one shows only the verdict and the way on.
    val grade = state.lastGrade
    if (grade == null) {
        input()
        return
    }
    Text(
        if (grade.isCorrect()) "正确" else "正确答案：${grade.correctAnswer.ifBlank { detail.word.kanji ?: detail.word.kana }}",
        style = AppFont.heading,
        color = if (grade.isCorrect()) AppColors.success else AppColors.rateAgain,
    )
    state.lastFeedback?.let { ErrorFeedbackCard(feedback = it) }
    // The last card shows 完成 instead of 下一个, but both call nextWord.
    PracticePrimaryButton(if (state.currentIndex < state.totalWords - 1) "下一个" else "完成", onClick = viewModel::nextWord)
}

/** Modes whose card has no text field, so plain keys can act on it. */
private val KEY_SHORTCUT_MODES = setOf(StudyMode.CLASSIC, StudyMode.SIMPLE, StudyMode.CHINESE_TRAP, StudyMode.LISTEN)

/** Modes whose card is the flashcard. */
private val FLASHCARD_MODES = setOf(StudyMode.CLASSIC, StudyMode.SIMPLE, StudyMode.CHINESE_TRAP)

// Maps a key press to the gesture or action StudyKeyMap names for it. A rating key on the
// unflipped card turns it over first. Returns whether the key was used.
private fun handleStudyKey(
    event: KeyEvent,
    state: StudyUiState,
    bindings: GestureBindings,
    haptic: (HapticType) -> Unit,
    viewModel: StudyViewModel,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    detail: WordDetail,
    navController: NavController,
    answerHidden: State<Boolean>,
    app: AppContainer,
): Boolean {
    // Only key-down events act, so one press acts once and not again on release.
    if (event.type != KeyEventType.KeyDown) return false
    // Returning false while an intervention, routed question or suspected-known check is up leaves
    // the keys to that card.
    if (state.activeIntervention != null || state.currentRouted != null || state.isSuspectedKnownCurrent) return false
    val trigger = when (event.key) {
        Key.DirectionLeft -> GestureTrigger.SWIPE_LEFT
        Key.DirectionRight -> GestureTrigger.SWIPE_RIGHT
        Key.DirectionUp -> GestureTrigger.SWIPE_UP
        Key.DirectionDown -> GestureTrigger.SWIPE_DOWN
        // Shift with Space stands for a long press; a plain Space, like Enter, stands for a double
        // tap.
        Key.Spacebar -> if (event.isShiftPressed) GestureTrigger.LONG_PRESS else GestureTrigger.DOUBLE_TAP
        Key.Enter -> GestureTrigger.DOUBLE_TAP
        Key.Tab -> GestureTrigger.TWO_FINGER_TAP
        else -> null
    }
    // A key with a trigger uses the action bound to that gesture. A key with no trigger is looked
    // up in the fixed table below, and any other key is left unused.
    val action = trigger?.let { bindings.actionFor(it) } ?: when (event.key) {
        Key.One -> SwipeAction.RATE_AGAIN
        Key.Two -> SwipeAction.RATE_VAGUE
        Key.Three -> SwipeAction.RATE_FAMILIAR
        Key.Four -> SwipeAction.RATE_EASY
        Key.P -> SwipeAction.PLAY_AUDIO
        Key.F -> SwipeAction.TOGGLE_FAVORITE
        Key.Backspace -> SwipeAction.PREVIOUS_WORD
        Key.D -> SwipeAction.SHOW_DETAIL
        else -> return false
    }
    // A rating key on the unflipped card only turns it over. For example, pressing 3 once shows
    // the answer, and pressing 3 again rates FAMILIAR and moves on.
    if (action.rating != null && !state.isFlipped) {
        viewModel.revealAnswer()
        viewModel.flipCard()
        return true
    }
    // Keys then go through the same action function as gestures, including its check that holds
    // back actions while the answer is hidden.
    performStudyAction(action, haptic, viewModel, scope, clipboard, detail.word, navController, answerHidden, app)
    return true
}
