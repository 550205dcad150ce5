/*
 * Due-word flashcard review for one level. The card shows the word first; a tap or the reveal bar
 * flips it, and a rating moves to the next card. After the batch the result page offers the next
 * round while due words remain. Study time is credited when the screen leaves.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.components.StudyCounterText
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * The view model owns the batch. This screen maps its state to loading, empty, result or card
 * views, and either hands each tap back to the view model or navigates away.
 */
@Composable
fun ReviewScreen(
    navController: NavController,
    level: String,
    viewModel: ReviewViewModel = viewModel { ReviewViewModel() },
) {
    val state by viewModel.uiState.collectAsState()
    val app = AppContainer.instance
    // The scope is tied to this composition, so a study launch still running is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Set before the launch coroutine starts and passed into reviewCompleteStudyLaunch; while it
    // is true, further taps on the primary button do nothing.
    val startingStudy = remember { mutableStateOf(false) }
    // Keyed on level, so the session is set up again only when the level changes, not on every
    // recomposition.
    LaunchedEffect(level) { viewModel.initReviewSession(level) }
    // Keyed on the view model, so the dispose step runs when the screen leaves composition or a
    // different view model is passed in.
    DisposableEffect(viewModel) { StudyTimeFlushEffect(viewModel) }

    // Drawn before the Scaffold, so the dialog sits over whatever view the state selects until it
    // is dismissed.
    state.unlockedAchievement?.let { AchievementDialog(it, viewModel::dismissAchievementOverlay) }

    Scaffold(
        topBar = {
            StudyTopBar("复习", onBack = { navController.popBackStack() }) {
                // The counter is shown only during an active batch. currentIndex is zero-based, so
                // index 0 of 20 words reads 1/20.
                if (state.wordDetails.isNotEmpty() && !state.isSessionComplete) {
                    StudyCounterText(state.currentIndex + 1, state.wordDetails.size, Modifier.padding(end = AppSpacing.base))
                }
            }
        },
    ) { padding ->
        when {
            // An empty due list is tested before completion, so a level with nothing due never
            // reaches the result page.
            state.isLoading -> StudyLoading(padding)
            state.wordDetails.isEmpty() -> StudyEmpty("今天没有到期的复习词", { navController.popBackStack() }, padding)
            state.isSessionComplete -> StudyResult(
                title = "复习完成",
                figures = listOf(
                    "认识" to "${state.correctCount}",
                    "不认识" to "${state.incorrectCount}",
                    "剩余到期" to "${state.remainingDue}",
                ),
                primaryText = if (state.hasNextRound) "再复习一轮" else "开始今日学习",
                onPrimary = {
                    if (state.hasNextRound) {
                        // Stays on this screen and lets the view model load the next batch of due
                        // words.
                        viewModel.startNextRound()
                    } else if (!startingStudy.value) {
                        startingStudy.value = true
                        scope.launch { reviewCompleteStudyLaunch(app, navController, startingStudy) }
                    }
                },
                secondaryText = "返回",
                onSecondary = { navController.popBackStack() },
                padding = padding,
            )
            else -> {
                // With no current word, the content lambda returns and nothing is drawn for this
                // frame.
                val detail = state.currentWord ?: return@Scaffold
                Column(
                    Modifier.fillMaxSize().padding(padding).padding(horizontal = AppSpacing.base)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StudyProgressBar(progress = state.progress)
                    // The due total is the figure from the start of the session, not the count
                    // still left.
                    if (state.showsDueTotal) {
                        Text("今日到期 ${state.dueTotalAtStart} 个", style = AppFont.caption)
                    }
                    Spacer(Modifier.height(AppSpacing.lg))
                    // Before the flip, a tap on the card face and the reveal bar both call
                    // flipCard; ratings only appear on the flipped side.
                    if (!state.isFlipped) {
                        RecallFirstCardFace(detail.word, onReveal = viewModel::flipCard)
                        Spacer(Modifier.height(AppSpacing.lg))
                        RevealAnswerBar(onReveal = viewModel::flipCard)
                    } else {
                        WordAnswerCard(detail)
                        Spacer(Modifier.height(AppSpacing.lg))
                        // The interval preview is remembered per word id and gives the days each
                        // rating button shows.
                        RatingButtonsRow(onRate = viewModel::rateWord, days = rememberIntervalPreview(detail.word.id))
                    }
                    Spacer(Modifier.height(AppSpacing.xl))
                }
            }
        }
    }
}
