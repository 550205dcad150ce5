/*
 * Shows a screen that walks through due words one at a time and sorts each into "forgot" or
 * "remembered", either by a horizontal swipe or with two buttons. TriageScreen collects
 * TriageViewModel's ui state and shows one of three things: a loading spinner, the summary, or the
 * card deck. The deck reads the current word, index, total and revealed flag from that state. It
 * calls forgot, remembered and reveal on the view model, which then advances the state. The drag
 * offset is local composable state keyed on the current word's id, so it starts from zero each
 * time the view model moves to a new card.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlin.math.abs

/**
 * 积压分诊：把到期的卡快速滑一遍，筛成「要救」和「能缓」。
 * 要救 = 排到今天的学习最前面；能缓 = 排到未来几天。只是分一下，不算复习。
 * 左滑/右滑手势和按钮都能完成分诊。
 */
// 滑动超过该距离（dp）即判定一次分诊
private const val SWIPE_THRESHOLD_DP = 120

@Composable
fun TriageScreen(
    navController: NavController,
    viewModel: TriageViewModel = viewModel { TriageViewModel() },
) {
    // Every new state emitted by the view model recomposes the whole screen, and the when below
    // picks the view from it.
    val ui by viewModel.ui.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        AibuddyGlyph(glyph = "‹", tone = AibuddyGlyphTone.Navigation)
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Branch order matters: loading is checked before finished, so a state with both flags
            // set shows the spinner, and the deck appears only when neither is set.
            when {
                ui.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The summary's done action pops the back stack, just like the back arrow in the
                // top bar.
                ui.finished -> TriageSummary(ui) { navController.popBackStack() }
                else -> TriageDeck(ui, viewModel)
            }
        }
    }
}

@Composable
private fun TriageDeck(ui: TriageUiState, viewModel: TriageViewModel) {
    // With no current word, the deck returns early and draws nothing instead of an empty card.
    val word = ui.current ?: return
    val density = LocalDensity.current
    // The threshold is converted to pixels so a swipe needs the same physical distance on every
    // screen; at density 2.0, 120 dp becomes 240 px.
    val thresholdPx = with(density) { SWIPE_THRESHOLD_DP.dp.toPx() }

    // 拖动偏移：随当前卡重置
    var dragX by remember(word.id) { mutableFloatStateOf(0f) }
    // The card and the hint read this smoothed value, but the commit check in onDragEnd reads the
    // raw dragX. Resetting dragX to 0 therefore animates the card back instead of snapping it.
    val animatedX by animateFloatAsState(targetValue = dragX, label = "triageDrag")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 进度
        LinearProgressIndicator(
            progress = { if (ui.total == 0) 0f else ui.index.toFloat() / ui.total },
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.primary,
        )
        // The progress bar above fills by index / total, so it counts cards already sorted, while
        // the label shows index + 1. At index 0 of 5 the bar is empty and the label reads "1 / 5".
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            "${ui.index + 1} / ${ui.total} · 只是分一下，不算复习",
            color = AppColors.textPlaceholder,
            style = AppFont.caption,
        )

        Spacer(Modifier.height(AppSpacing.lg))

        // 单词卡（随手势位移）
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .graphicsLayer {
                    translationX = animatedX
                    // Tilt grows with distance at one degree per 40 px, so a 120 px drag rotates
                    // the card 3 degrees.
                    rotationZ = animatedX / 40f
                }
                .pointerInput(word.id) {
                    // The pointerInput key is word.id, so the gesture detector restarts for each
                    // new card, and its callbacks act on the drag state of the card being shown.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            when {
                                // The decision uses the raw offset when the finger lifts, and
                                // reaching the threshold exactly counts. With a 240 px threshold,
                                // a drag of -250 calls forgot, a drag of 200 does nothing, and
                                // either way the offset then returns to 0.
                                dragX <= -thresholdPx -> viewModel.forgot()
                                dragX >= thresholdPx -> viewModel.remembered()
                            }
                            dragX = 0f
                        },
                        onDragCancel = { dragX = 0f },
                        onHorizontalDrag = { _, dragAmount -> dragX += dragAmount },
                    )
                }
                .clickable { viewModel.reveal() },
            shape = RoundedCornerShape(AppRadius.md),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            shadowElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(AppSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Words without kanji show their kana as the headline.
                Text(
                    word.kanji ?: word.kana,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = AppFont.jpTitle,
                )
                // The reading line shows word.kana, and only when readingIfDistinct is non-null,
                // so kana is not printed a second time under itself.
                if (word.readingIfDistinct != null) {
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text(
                        word.kana,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppFont.jpBody,
                    )
                }
                Spacer(Modifier.height(AppSpacing.lg))
                // The meaning stays hidden until a tap on the card calls reveal. The revealed flag
                // lives in the view model's state, so the view model controls when it resets.
                if (ui.revealed) {
                    Text(
                        word.primaryMeaning,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = AppFont.body,
                    )
                } else {
                    Text(
                        "点一下看释义",
                        color = AppColors.textPlaceholder,
                        style = AppFont.caption,
                    )
                }
            }
        }

        // 拖动提示文案
        val hint = when {
            // The hint switches at half the threshold and uses the animated offset, so the text
            // previews the result before the swipe commits. With 240 px, a drag past -120 shows
            // the forgot hint.
            animatedX <= -thresholdPx / 2 -> "忘了 → 今天先救"
            animatedX >= thresholdPx / 2 -> "记得 → 排到未来几天"
            else -> "左滑忘了 · 右滑记得"
        }
        Spacer(Modifier.height(AppSpacing.md))
        // The hint turns the primary colour under the same half-threshold test, applied to the
        // absolute offset, so it lights up in both directions.
        Text(
            hint,
            color = if (abs(animatedX) >= thresholdPx / 2) AppColors.primary else AppColors.textPlaceholder,
            style = AppFont.caption,
        )

        // The weighted spacer takes all leftover height, which pins the button row to the bottom
        // of the column.
        Spacer(Modifier.weight(1f))

        // 按钮：忘了 / 记得
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // The buttons call the same view model functions as the swipes, so both inputs sort a
            // card in the same way.
            OutlinedButton(
                onClick = viewModel::forgot,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 14.dp),
            ) { AibuddyGlyph(glyph = "忘") }
            Button(
                onClick = viewModel::remembered,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 14.dp),
            ) { AibuddyGlyph(glyph = "记", tone = AibuddyGlyphTone.OnPrimary) }
        }
    }
}

@Composable
private fun TriageSummary(ui: TriageUiState, onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("筛完了", color = MaterialTheme.colorScheme.onSurface, style = AppFont.title)
        Spacer(Modifier.height(AppSpacing.md))
        // A total of zero means nothing was due, so a separate message replaces the "0 and 0"
        // counts.
        Text(
            if (ui.total == 0) "现在没有到期的词要筛" else "筛出 ${ui.forgotCount} 个要救，${ui.rememberedCount} 个排到未来几天",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = AppFont.body,
        )
        Spacer(Modifier.height(AppSpacing.sm))
        Text(
            "要救的会排在今天的学习最前面；排开的到期时照常复习。",
            color = AppColors.textPlaceholder,
            textAlign = TextAlign.Center,
            style = AppFont.caption,
        )
        Spacer(Modifier.height(AppSpacing.xl))
        // The done button only runs onDone, which TriageScreen wires to popBackStack.
        Button(
            onClick = onDone,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
        ) { Text("完成", style = AppFont.body.copy(color = AppColors.onPrimary)) }
    }
}

/** Holds the navigation route string that identifies the triage screen. */
object TriageScreen {
    const val ROUTE = "triage"
}
