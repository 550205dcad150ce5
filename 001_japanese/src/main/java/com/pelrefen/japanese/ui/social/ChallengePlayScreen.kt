/*
 * Shows one challenge session driven by ChallengePlayViewModel: the screen reads its state flow,
 * asks the view model to load the challenge by id, and then draws one of five views (loading,
 * error, result, submitting, or the current word with rating buttons). Data flows one way. The
 * view model's uiState decides what is drawn, and user actions go back only through rate (via
 * ChallengeRateFunction) or a pop of the navigation back stack. The private composables below take
 * plain state and callbacks and hold no state of their own, apart from a scroll position.
 */
package com.pelrefen.japanese.ui.social

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.components.PracticeQuestionCard
import com.pelrefen.japanese.ui.components.StudyCounterText
import com.pelrefen.japanese.ui.components.StudyProgressBar
import com.pelrefen.japanese.ui.components.practiceContentWidth
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The default view model comes from the Compose viewModel factory, so it belongs to the nearest
 * ViewModelStoreOwner and is reused across recompositions instead of being rebuilt each time.
 */
@Composable
fun ChallengePlayScreen(
    challengeId: String,
    navController: NavController,
    viewModel: ChallengePlayViewModel = viewModel { ChallengePlayViewModel() },
) {
    // Every emission of uiState triggers recomposition, so every branch below always reflects the
    // latest state.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on challengeId, so the load runs when the screen first enters composition and again
    // only if the id changes; ordinary recomposition never reloads.
    LaunchedEffect(challengeId) {
        viewModel.loadChallenge(challengeId)
    }

    // Before the challenge arrives the title falls back to an empty level. The counter shows
    // currentIndex + 1 against totalWords coerced to at least 1, so with currentIndex 0 and
    // totalWords 0 it reads index 1 of total 1 rather than a total of zero.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${uiState.challenge?.level ?: ""} 挑战", style = AppFont.heading) },
                navigationIcon = {
                    if (!uiState.showResult) {
                        // The top-bar back button is hidden once the result is showing, because
                        // the result view has its own back button.
                        TextButton(onClick = { navController.popBackStack() }) { Text("返回") }
                    }
                },
                actions = {
                    StudyCounterText(
                        current = uiState.currentIndex + 1,
                        total = uiState.totalWords.coerceAtLeast(1),
                        modifier = Modifier.padding(end = AppSpacing.base),
                    )
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            // Branch order sets priority. Loading hides everything else, an error hides the
            // result, and showResult is tested before isSubmitting, so if both are true the result
            // is what appears.
            when {
                uiState.isLoading -> ChallengePlayLoading()
                // The elvis fallback only satisfies the type checker, since a member of a
                // delegated property cannot be smart-cast; the branch has already checked that
                // errorMessage is non-null.
                uiState.errorMessage != null -> ChallengePlayError(
                    message = uiState.errorMessage ?: "",
                    onBack = { navController.popBackStack() },
                )
                uiState.showResult -> ChallengeResultView(
                    state = uiState,
                    onBack = { navController.popBackStack() },
                )
                uiState.isSubmitting -> ChallengeSubmittingView()
                else -> ChallengeWordContent(
                    state = uiState,
                    onRate = ChallengeRateFunction(viewModel),
                )
            }
        }
    }
}

/**
 * Lays out the progress bar, the word prompt and one row of four rating buttons, each reporting a
 * ReviewRating through onRate.
 */
@Composable
private fun ChallengeWordContent(
    state: ChallengePlayUiState,
    onRate: (ReviewRating) -> Unit,
) {
    // When currentWord is null nothing is drawn, leaving the background Box empty.
    val word = state.currentWord ?: return

    // The Box pins the content-width-limited column to the top centre, so on wide screens the
    // practice area stays centred instead of stretching.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .practiceContentWidth(),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xl),
        ) {
            StudyProgressBar(
                progress = state.progress,
                modifier = Modifier.padding(horizontal = AppSpacing.base),
            )

            // weight(1f) gives the prompt all the height left between the progress bar and the
            // buttons. Because that height is bounded, verticalScroll can scroll long content
            // without pushing the rating row off screen.
            WordPrompt(
                word = word,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            )

            // The four buttons share the width equally and run from weakest to strongest recall:
            // AGAIN, VAGUE, FAMILIAR, EASY.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.base)
                    .padding(bottom = AppSpacing.xxl),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                RatingButton(
                    text = "不认识",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(1f),
                    onClick = { onRate(ReviewRating.AGAIN) },
                )
                RatingButton(
                    text = "模糊",
                    color = Color(0xFFF59E0B),
                    modifier = Modifier.weight(1f),
                    onClick = { onRate(ReviewRating.VAGUE) },
                )
                RatingButton(
                    text = "认识",
                    color = Color(0xFF059669),
                    modifier = Modifier.weight(1f),
                    onClick = { onRate(ReviewRating.FAMILIAR) },
                )
                RatingButton(
                    text = "简单",
                    color = AppColors.primary,
                    modifier = Modifier.weight(1f),
                    onClick = { onRate(ReviewRating.EASY) },
                )
            }
        }
    }
}

@Composable
private fun WordPrompt(
    word: WordDetail,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = AppSpacing.base, vertical = AppSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PracticeQuestionCard {
            // Kanji is preferred only when it is non-null and non-blank, otherwise kana is used. A
            // kana-only word with kanji "" therefore shows its kana both as the headline and on
            // the reading line below it.
            val displayWord = word.word.kanji?.takeIf { it.isNotBlank() } ?: word.word.kana
            Text(
                text = displayWord,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = AppFont.title.copy(
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(Modifier.height(AppSpacing.md))
            Text(
                text = word.word.kana,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppFont.body.copy(fontSize = 20.sp),
            )
            Spacer(Modifier.height(AppSpacing.lg))
            // The meaning is shown together with the word and its reading, so this screen has no
            // separate reveal step before rating.
            Text(
                text = word.word.primaryMeaning,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = AppFont.heading,
            )
        }
    }
}

@Composable
private fun RatingButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The fixed 48dp height, the 4dp horizontal padding and maxLines = 1 keep all four buttons on
    // one row at equal height; a label too long for its quarter of the width is clipped rather
    // than wrapped.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(AppRadius.sm),
        colors = ButtonDefaults.buttonColors(containerColor = color),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        Text(
            text = text,
            style = AppFont.heading.copy(color = Color.White, fontSize = 14.sp),
            maxLines = 1,
        )
    }
}

/**
 * Shown only while isSubmitting is true and no loading, error or result state takes priority.
 */
@Composable
private fun ChallengeSubmittingView() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = AppColors.primary)
        Spacer(Modifier.height(AppSpacing.xl))
        Text("正在提交成绩...", style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Summarises the finished session with correct and incorrect counts and elapsed seconds, plus any
 * submission error, above a button that leaves the screen.
 */
@Composable
private fun ChallengeResultView(
    state: ChallengePlayUiState,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xxl),
    ) {
        // This spacer and the one after the error text both have weight 1, so they split the free
        // height equally. That centres the icon, title and stats block vertically and pushes the
        // back button towards the bottom.
        Spacer(Modifier.weight(1f))
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(60.dp),
            tint = Color(0xFF059669),
        )
        Text("挑战完成！", style = AppFont.title, color = MaterialTheme.colorScheme.onSurface)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(AppRadius.md))
                .padding(AppSpacing.xl),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            ResultStat(value = "${state.correctCount}", label = "正确", color = AppColors.primary)
            ResultStat(value = "${state.incorrectCount}", label = "错误", color = MaterialTheme.colorScheme.error)
            // elapsedSeconds is printed as is, followed by the seconds suffix; no minute
            // formatting is applied, so 125 shows as 125秒.
            ResultStat(value = "${state.elapsedSeconds}秒", label = "用时", color = MaterialTheme.colorScheme.onSurface)
        }
        // A submission failure still shows the result view with the counts; the error appears only
        // as a caption under the stats.
        state.submitError?.let {
            Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.weight(1f))
        // This button pops the back stack just like the top-bar back button, which is hidden while
        // this view is showing.
        Button(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(AppRadius.sm),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
        ) { Text("返回挑战列表") }
        Spacer(Modifier.height(AppSpacing.xxl))
    }
}

/**
 * Stacks a large value in the given colour above a small muted label, so the three result figures
 * line up in the evenly spaced row.
 */
@Composable
private fun ResultStat(value: String, label: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = AppFont.title.copy(color = color, fontSize = 32.sp))
        Text(label, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Centred spinner and caption shown while isLoading is true, which takes priority over every other
 * state.
 */
@Composable
private fun ChallengePlayLoading() {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator(color = AppColors.primary)
        Spacer(Modifier.height(AppSpacing.md))
        Text("加载挑战词汇...", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Shows the error text with a single button that pops the back stack; this view offers no retry,
 * so reloading needs the screen to be entered again.
 */
@Composable
private fun ChallengePlayError(message: String, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(message, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(AppSpacing.lg))
        Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)) { Text("返回") }
    }
}

/**
 * Exposes ChallengePlayViewModel.rate as a (ReviewRating) -> Unit that forwards each rating
 * unchanged to the view model.
 */
private class ChallengeRateFunction(
    private val receiver: ChallengePlayViewModel
) : (ReviewRating) -> Unit {
    override fun invoke(rating: ReviewRating) {
        receiver.rate(rating)
    }
}
