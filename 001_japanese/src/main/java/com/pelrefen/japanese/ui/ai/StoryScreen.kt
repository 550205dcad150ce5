/*
 * The daily story: today's learned and reviewed counts, the words the story will use (Chinese-trap
 * words marked), a generate button, and the generated story with its title, Japanese text and a
 * translation that can be shown or hidden. The gate, toast, error and quota states come from
 * StoryUi.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.ui.exam.ExamCard
import com.pelrefen.japanese.ui.exam.ExamPrimaryButton
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.exam.ExamSectionTitle
import com.pelrefen.japanese.ui.exam.ExamStateView
import com.pelrefen.japanese.ui.exam.ExamToast
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * Reads the view model's state, starts loading, shows the toast and error overlays, and then draws
 * either the gate view or the story body. The default argument creates a StoryViewModel through
 * the Compose viewModel factory, so it is shared with whatever owns the same view model store.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StoryScreen(onBack: () -> Unit, viewModel: StoryViewModel = viewModel { StoryViewModel() }) {
    // The state is read once per recomposition, and every branch below reads this one snapshot, so
    // the counts, words, button and result always come from the same state.
    val ui = viewModel.ui.collectAsState().value
    // With Unit as its key, the effect runs load only when the screen enters composition, not on
    // recomposition; the gate's retry button calls the same load.
    LaunchedEffect(Unit) { viewModel.load() }
    // The toast text lives in the view model; dismissing it calls consumeToast, so the toast
    // disappears only once the view model clears the message.
    ExamToast(message = ui.toast, onDismiss = viewModel::consumeToast)
    // The dialog stays up while errorMessage is non-null; both the outside tap and the confirm
    // button call consumeError, which removes the dialog.
    ui.errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = viewModel::consumeError,
            confirmButton = { TextButton(onClick = viewModel::consumeError) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(msg) },
        )
    }
    ExamScaffold(title = "词文串学", onBack = onBack) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Until the gate is ready, the state view takes the whole box, with its login prompt,
            // intro, closed title or retry.
            if (!ui.gate.isReady()) {
                ExamStateView(
                    state = ui.gate,
                    loginPrompt = "登录后可以把今天的词串成短文",
                    intro = "把今天学过、复习过的词串成一段短文，在上下文里再见一次。",
                    closedTitle = "词文串学暂未开放",
                    onRetry = viewModel::load,
                )
                // Leaving the Box lambda early here means none of the story content below is
                // composed.
                return@Box
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.base),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                Text(
                    "今天新学 ${ui.learnedToday} 个，复习 ${ui.reviewedToday} 个",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The subtitle is either the empty message or a count, for example five words
                // gives "5 个".
                ExamSectionTitle("今天的词", if (ui.words.isEmpty()) "今天还没有学过的词" else "${ui.words.size} 个")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                    // Each word shows its kanji form, or its kana when there is no kanji. The trap
                    // colour applies only when that exact displayed string is in trapWords.
                    ui.words.forEach { w ->
                        val surface = w.kanji ?: w.kana
                        Text(
                            surface,
                            style = AppFont.jpBody,
                            color = if (surface in ui.trapWords) AppColors.trapText else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                // The quota wall is only a notice above the button; whether the button can be
                // pressed comes separately from canGenerate.
                if (ui.quotaBlocked) QuotaWall(ui.quotaHint)
                ExamPrimaryButton(
                    title = when {
                        ui.generating -> "正在生成…"
                        ui.result != null -> "再串一篇"
                        else -> "串成短文"
                    },
                    enabled = ui.canGenerate,
                    onClick = viewModel::generate,
                )
                // The result card hides a blank title and a blank translation. The show/hide flag
                // lives in the view model state, and toggleTranslation flips it.
                ui.result?.let { r ->
                    ExamCard {
                        if (r.titleText.isNotBlank()) Text(r.titleText, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
                        Text(r.jaText, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
                        if (r.zhText.isNotBlank()) {
                            TextButton(onClick = viewModel::toggleTranslation) { Text(if (ui.showTranslation) "收起译文" else "看译文") }
                            if (ui.showTranslation) Text(r.zhText, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // The words the story used are joined with "、" and shown only when there
                        // is at least one.
                        if (r.used.isNotEmpty()) {
                            Text("用到：" + r.used.joinToString("、"), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
