/*
 * Writing correction: a title and text composer with a character counter and quota line, the
 * correction of the last submission (score, summary, corrected text, the fixes and comments), and
 * the history of earlier submissions. A history row opens its correction; a long press offers
 * delete. Export opens the exported page in the browser. Study time is flushed on stop and when
 * the screen leaves composition.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.WritingFix
import com.pelrefen.japanese.data.exam.WritingSubmission
import com.pelrefen.japanese.ui.exam.ExamCard
import com.pelrefen.japanese.ui.exam.ExamCardDivider
import com.pelrefen.japanese.ui.exam.ExamPrimaryButton
import com.pelrefen.japanese.ui.exam.ExamRowsCard
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.exam.ExamSecondaryButton
import com.pelrefen.japanese.ui.exam.ExamSectionTitle
import com.pelrefen.japanese.ui.exam.ExamStateView
import com.pelrefen.japanese.ui.exam.ExamSubjectRow
import com.pelrefen.japanese.ui.exam.ExamToast
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.theme.Coral

/**
 * Loads the screen, keeps study time flushed, opens exported pages, and shows the dialogs. Below
 * the gate, it shows either the composer or the last correction, followed by the history list.
 */
@Composable
fun WritingScreen(onBack: () -> Unit, viewModel: WritingViewModel = viewModel { WritingViewModel() }) {
    val ui = viewModel.ui.collectAsState().value
    // Load runs once on entering composition; the gate's retry calls it again.
    LaunchedEffect(Unit) { viewModel.load() }
    // ON_STOP fires when the screen stops being visible, for example when the app goes to the
    // background, so study time is flushed without the screen being disposed.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { viewModel.flushStudyTime() }
    // The effect body must return a disposable result; FlushStudyTimeOnDispose supplies it, and it
    // runs when the screen leaves composition, which covers navigating back.
    DisposableEffect(Unit) { FlushStudyTimeOnDispose(viewModel) }
    // The exported page opens in the browser once, then the field is cleared.
    LaunchedEffect(ui.exportedUrl) {
        // Clearing the field changes the effect's key, so the effect restarts and returns here at
        // once. A second export that gives the same URL still opens it, because the value passes
        // through null in between.
        val url = ui.exportedUrl ?: return@LaunchedEffect
        // The URL opens through the app-wide container's actions, outside this screen.
        AppContainer.instance.actions.openUrl(url)
        viewModel.consumeExported()
    }
    ExamToast(message = ui.toast, onDismiss = viewModel::consumeToast)
    // The dialog stays while errorMessage is set, and both buttons clear it through consumeError.
    ui.errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = viewModel::consumeError,
            confirmButton = { TextButton(onClick = viewModel::consumeError) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(msg) },
        )
    }
    // The submission waiting for delete confirmation is held locally with remember, not in the
    // view model, so a pending confirmation is dropped when the composition is recreated.
    var confirm by remember { mutableStateOf<WritingSubmission?>(null) }
    // Only the confirm button deletes; confirming, cancelling and tapping outside all reset
    // confirm to null, which closes the dialog.
    confirm?.let { target ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = { viewModel.delete(target); confirm = null }) { Text("删除", color = Coral) } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("取消") } },
            title = { Text("删除这篇批改记录？") },
        )
    }

    ExamScaffold(title = "作文批改", onBack = onBack) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Until the gate is ready, the state view replaces all content, and the early return
            // stops anything else from being composed.
            if (!ui.gate.isReady()) {
                ExamStateView(
                    state = ui.gate,
                    loginPrompt = "登录后可以提交作文",
                    intro = "写一段日语，AI 指出要改的地方和可以更自然的说法。",
                    closedTitle = "作文批改暂未开放",
                    onRetry = viewModel::load,
                )
                return@Box
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
            ) {
                // Copying the value into a local lets the null check smart-cast it, and the export
                // lambda captures this exact submission.
                val result = ui.result
                // A result and the composer are never shown together; "再写一篇" goes back to the
                // composer through writeAnother.
                if (result != null) {
                    WritingResult(result, exporting = ui.exporting, onExport = { viewModel.export(result) })
                    ExamSecondaryButton("再写一篇", viewModel::writeAnother)
                } else {
                    WritingComposer(ui, viewModel)
                }
                // The history section, title included, is skipped entirely when there are no
                // earlier submissions.
                if (ui.history.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        ExamSectionTitle("写过的")
                        ExamRowsCard {
                            // A divider goes before every row except the first, so rows are
                            // separated without a line at the top.
                            ui.history.forEachIndexed { index, item ->
                                if (index > 0) ExamCardDivider(AppSpacing.cardPadding)
                                // The row title is the submission's title when it is not blank,
                                // otherwise the first 24 characters of the original text. The
                                // subtitle joins the creation time and a non-empty summary with "
                                // · ", and drops whichever is missing. A tap opens the correction;
                                // a long press only marks the row for the delete dialog.
                                ExamSubjectRow(
                                    icon = Icons.Outlined.EditNote,
                                    iconTint = Coral,
                                    title = item.title?.takeIf { it.isNotBlank() } ?: item.originalText.orEmpty().take(24),
                                    subtitle = listOfNotNull(item.createdAt, item.getSummaryLine().takeIf { it.isNotEmpty() }).joinToString(" · "),
                                    onClick = { viewModel.open(item) },
                                    onLongClick = { confirm = item },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both fields are controlled by the view model: the values come from ui, and each keystroke goes
 * through setTitle or setText.
 */
@Composable
private fun WritingComposer(ui: WritingUi, viewModel: WritingViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
        // The unavailability notice appears above the fields, which stay editable.
        if (!ui.status.isAvailable) Notice("作文批改暂时不可用，稍后再试。你写的内容会自动存在本地。")
        OutlinedTextField(
            value = ui.title,
            onValueChange = viewModel::setTitle,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("题目（可不填）") },
            singleLine = true,
            shape = RoundedCornerShape(AppRadius.sm),
        )
        OutlinedTextField(
            value = ui.text,
            onValueChange = viewModel::setText,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("用日语写一段") },
            minLines = 8,
            shape = RoundedCornerShape(AppRadius.sm),
        )
        // The counter uses String.length, which counts UTF-16 units. It turns the warning colour
        // only when the text exceeds the limit; for example 1001 / 1000 is coloured and 1000 /
        // 1000 is not.
        Text(
            "${ui.text.length} / ${ui.status.maxCharCount}",
            modifier = Modifier.fillMaxWidth(),
            color = if (ui.text.length > ui.status.maxCharCount) AppColors.rateAgain else AppColors.textPlaceholder,
            fontSize = 11.sp,
            textAlign = TextAlign.End,
        )
        // The quota wall is shown alongside the button; whether the button is enabled is decided
        // separately by canSubmit.
        if (ui.quotaBlocked) QuotaWall(ui.quotaHint)
        // The label changes while submitting, but the button is enabled only when canSubmit is
        // true.
        ExamPrimaryButton(
            title = if (ui.submitting) "正在批改…" else "提交批改",
            enabled = ui.canSubmit,
            onClick = viewModel::submit,
        )
        // The remaining-quota line is drawn only when the view model provides one.
        ui.remainingLine?.let {
            Text(it, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = AppFont.caption)
        }
    }
}

/**
 * Shows one submission's correction, skipping each section that has nothing to show, and ends with
 * the export button.
 */
@Composable
private fun WritingResult(r: WritingSubmission, exporting: Boolean, onExport: () -> Unit) {
    ExamCard {
        Row {
            // A blank or missing title falls back to "批改结果". The weight makes the title take the
            // remaining width, which pushes the score to the right end.
            Text(r.title?.takeIf { it.isNotBlank() } ?: "批改结果", Modifier.weight(1f), style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
            r.score?.let { Text("$it 分", style = AppFont.heading, color = AppColors.primary) }
        }
        val summary = r.getSummaryLine()
        if (summary.isNotEmpty()) Text(summary, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The original text is shown only when it is non-blank; when a corrected text follows, a
        // divider separates them.
        r.originalText?.takeIf { it.isNotBlank() }?.let {
            Text("原文", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(it, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
        }
        r.correctedText?.takeIf { it.isNotBlank() }?.let {
            HorizontalDivider()
            Text("改后", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(it, style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
        }
        val fb = r.feedback
        if (fb != null) {
            // Bucketed feedback is shown as three lists. Without buckets, only grammarErrors is
            // shown, under the first heading. Null lists become empty, and FixList draws nothing
            // for an empty list.
            val buckets = fb.buckets
            if (buckets != null) {
                FixList("要改的", buckets.mistakes.orEmpty())
                FixList("不够自然的", buckets.unnatural.orEmpty())
                FixList("可以更好的", buckets.polish.orEmpty())
            } else {
                FixList("要改的", fb.grammarErrors.orEmpty())
            }
            // Strengths and areas to improve are each one line joined with "；", and a line appears
            // only when its list has items.
            fb.strengths?.takeIf { it.isNotEmpty() }?.let { Text("写得好：" + it.joinToString("；"), style = AppFont.body) }
            fb.areasToImprove?.takeIf { it.isNotEmpty() }?.let { Text("可以加强：" + it.joinToString("；"), style = AppFont.body) }
            fb.overallComments?.takeIf { it.isNotBlank() }?.let { Text(it, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The button is disabled while an export is running, which prevents starting a second
        // export; the result arrives later through exportedUrl.
        TextButton(onClick = onExport, enabled = !exporting) { Text(if (exporting) "正在导出…" else "导出") }
    }
}

@Composable
private fun FixList(title: String, fixes: List<WritingFix>) {
    // Returning before the divider means an empty list leaves no trace, not even a heading.
    if (fixes.isEmpty()) return
    HorizontalDivider()
    // The heading carries the count, for example three fixes give "要改的（3）".
    Text("$title（${fixes.size}）", style = AppFont.caption, color = AppColors.trapText)
    fixes.forEach { f ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Missing sides print as empty, so a fix with no original text reads " → corrected".
            Text("${f.original.orEmpty()} → ${f.corrected.orEmpty()}", style = AppFont.jpBody, color = MaterialTheme.colorScheme.onSurface)
            f.explanation?.takeIf { it.isNotBlank() }?.let { Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
