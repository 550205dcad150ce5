/*
 * Plain building blocks shared by the study screens that have no design of their own: a top bar
 * with a back button, a centred loading spinner, an empty state with a way back, and a result
 * page that lists a few figures above its buttons.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.domain.algorithm.ReviewIntervalPreview
import com.pelrefen.japanese.domain.model.ReviewRating
import com.pelrefen.japanese.domain.model.UserAchievement
import com.pelrefen.japanese.domain.model.WordDetail
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Opts in because Material 3 marks TopAppBar as experimental. Screens pass only a title and a back
 * handler, and can put extra buttons on the right through actions, which defaults to an empty row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StudyTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The container uses the theme background colour, so the bar blends into the screen below it
    // instead of standing out as a tinted strip.
    TopAppBar(
        title = { Text(title, style = AppFont.heading) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // This is the accessibility label for the icon, and it is the same text StudyEmpty
                // shows on its visible back button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/**
 * Takes the padding a Scaffold hands its content, so the spinner centres in the area left below
 * the top bar. The default of no padding centres it in the whole space.
 */
@Composable
internal fun StudyLoading(padding: PaddingValues = PaddingValues()) {
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = AppColors.primary)
    }
}

@Composable
internal fun StudyEmpty(message: String, onBack: () -> Unit, padding: PaddingValues = PaddingValues()) {
    // The padding is applied before centring, so the message sits in the middle of the content
    // area, not the middle of the window.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        // The xl inner padding keeps long messages off the screen edges. Centred text alignment
        // keeps wrapped lines balanced under each other.
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(AppSpacing.xl)) {
            Text(
                message,
                style = AppFont.body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(AppSpacing.base))
            GradientButton("返回", onClick = onBack)
        }
    }
}

/** A result page: [title], one line per figure, the primary action and an optional second one. */
@Composable
internal fun StudyResult(
    title: String,
    figures: List<Pair<String, String>>,
    primaryText: String,
    onPrimary: () -> Unit,
    secondaryText: String? = null,
    onSecondary: () -> Unit = {},
    padding: PaddingValues = PaddingValues(),
    extra: @Composable () -> Unit = {},
) {
    // The Scaffold padding comes first and the fixed xl margin is added inside it, so the margin
    // is measured from the content area's edge. Arrangement.Center puts the whole block vertically
    // in the middle when it is shorter than the screen.
    Column(
        Modifier.fillMaxSize().padding(padding).padding(AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, style = AppFont.title, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(AppSpacing.xl))
        // Each pair is destructured as label then value. SpaceBetween pushes the label to the left
        // edge and the value to the right. An empty list leaves only the title and the buttons.
        figures.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.xs), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
            }
        }
        // Caller content goes after the figures and before the buttons, so any extra detail stays
        // above the actions.
        extra()
        Spacer(Modifier.height(AppSpacing.xl))
        GradientButton(primaryText, onClick = onPrimary, modifier = Modifier.fillMaxWidth())
        // The second button appears only when its text is given. Its handler defaults to doing
        // nothing, so passing a text without a handler gives a button that does nothing when
        // tapped.
        if (secondaryText != null) {
            Spacer(Modifier.height(AppSpacing.sm))
            OutlinedButton(onClick = onSecondary, modifier = Modifier.fillMaxWidth()) { Text(secondaryText) }
        }
    }
}

/** The revealed side of a word card: headword, reading, meaning and the first example. */
@Composable
internal fun WordAnswerCard(detail: WordDetail, modifier: Modifier = Modifier) {
    val word = detail.word
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(AppSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When a word has no kanji, its kana becomes the headword.
            Text(word.kanji ?: word.kana, style = AppFont.jpTitle, color = MaterialTheme.colorScheme.onSurface)
            // The kana line is shown only when it would add something. A word with kanji 食べる and
            // kana たべる shows both lines. A word with null kanji, or kanji equal to its kana, shows
            // a single line.
            if (word.kanji != null && word.kanji != word.kana) {
                Text(word.kana, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(AppSpacing.sm))
            Text(word.primaryMeaning, style = AppFont.heading, color = AppColors.primary, textAlign = TextAlign.Center)
            // A blank part of speech is skipped entirely, so no empty caption line takes up space.
            if (word.partOfSpeech.isNotBlank()) {
                Text(word.partOfSpeech, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Only the first example is shown. With no examples, the spacer is skipped too, so the
            // card ends right after the meaning.
            detail.examples.firstOrNull()?.let { ex ->
                Spacer(Modifier.height(AppSpacing.md))
                Text(ex.sentenceJa, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
                Text(ex.sentenceZh, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
    }
}

/** The days each rating would schedule [wordId] for under the chosen algorithm; empty until read. */
@Composable
internal fun rememberIntervalPreview(wordId: Long): Map<ReviewRating, Int> =
    produceState(emptyMap(), wordId) { value = AppContainer.instance.wordRepository.previewIntervalDays(wordId) }.value

/** One button per review rating, in rating order, each with the interval [days] gives it. */
@Composable
internal fun RatingButtonsRow(
    onRate: (ReviewRating) -> Unit,
    ratings: List<ReviewRating> = ReviewRating.entries,
    days: Map<ReviewRating, Int> = emptyMap(),
) {
    // Giving each button weight 1 splits the row width equally. The sm gaps between buttons are
    // subtracted from the total before the split.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        // A rating missing from days gets null. This is the case while the preview is still empty,
        // and the button then shows its fixed hint.
        ratings.forEach { rating -> RatingButton(rating, days[rating], onRate, Modifier.weight(1f)) }
    }
}

/** A rating's button: its label over the interval it gives ([days]), or its fixed hint without one. */
@Composable
internal fun RatingButton(rating: ReviewRating, days: Int?, onRate: (ReviewRating) -> Unit, modifier: Modifier = Modifier) {
    // Background, text and border colours all come from the rating, so each rating keeps the same
    // look wherever this button is used.
    Button(
        onClick = { onRate(rating) },
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = rating.bgColor, contentColor = rating.textColor),
        border = BorderStroke(1.dp, rating.borderColor),
        contentPadding = PaddingValues(vertical = AppSpacing.sm),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(rating.label, style = AppFont.caption)
            // Any number of days, 0 included, is passed to ReviewIntervalPreview.label. Only a
            // missing value falls back to nextIntervalHint.
            Text(days?.let(ReviewIntervalPreview::label) ?: rating.nextIntervalHint, style = AppFont.badge)
        }
    }
}

/** Announces a newly unlocked achievement. */
@Composable
internal fun AchievementDialog(achievement: UserAchievement, onDismiss: () -> Unit) {
    // Tapping outside the dialog, pressing back, and pressing the single confirm button all call
    // onDismiss. The caller must clear the achievement it holds there, or the dialog stays on
    // screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("好的") } },
        title = { Text("解锁成就") },
        text = { Text(achievement.type.displayName) },
    )
}
