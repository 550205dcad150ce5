/*
 * The listen player for the source stored in ListenNavState.playerSource: title, the synced
 * subtitle list (tap a line to jump to it, long-press to report it through ContentReportViewModel), a resume offer, the
 * previous/play/next/replay controls, and speed, furigana, translation and font settings. The
 * ListenPlayer position drives ListenPlayerViewModel.syncHighlight, which also credits study time
 * and saves the resume point; leaving the page detaches the view model. The share button builds
 * a share card for the current line.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.pelrefen.japanese.data.listen.ListenNavState
import com.pelrefen.japanese.data.listen.ListenShareContent
import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.data.listen.TimedLine
import com.pelrefen.japanese.data.report.ContentReportTarget
import com.pelrefen.japanese.ui.report.ContentReportViewModel
import com.pelrefen.japanese.service.ListenPlayer
import com.pelrefen.japanese.ui.components.ShareCardBrandFooter
import com.pelrefen.japanese.ui.components.ShareCardSheet
import com.pelrefen.japanese.ui.exam.ExamLoginSheet
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.launch

/**
 * Loads whatever source is in ListenNavState, then drives the view from two places. Load state,
 * lines and settings come from the view model. Play state, position, duration and failure come
 * from the ListenPlayer singleton.
 */
@Composable
fun ListenPlayerScreen(
    navController: NavController,
    vm: ListenPlayerViewModel = viewModel { ListenPlayerViewModel() },
) {
    // Read from shared nav state at composition. A null source shows only the no-content message.
    val source = ListenNavState.playerSource
    val uiState = vm.ui.collectAsState()
    val ui = uiState.value
    // These come from the ListenPlayer singleton, so they reflect the shared player whatever this
    // view model holds.
    val isPlaying by ListenPlayer.isPlaying.collectAsState()
    val position by ListenPlayer.positionSec.collectAsState()
    val duration by ListenPlayer.durationSec.collectAsState()
    val failure by ListenPlayer.failure.collectAsState()

    // Loads again whenever the stored source changes. A null source loads nothing.
    LaunchedEffect(source) { source?.let { vm.load(it) } }
    // The player position drives highlight, study time and the resume point.
    LaunchedEffect(vm) { ListenPlayer.positionSec.collect { vm.syncHighlight(it) } }
    // The result returned here runs when the screen leaves composition.
    DisposableEffect(vm) { ListenPlayerDisposeResult(vm) }

    // Follows the active line until the user jumps elsewhere; a jump turns following back on.
    var follow by remember { mutableStateOf(true) }
    // Holds the subtitle list's scroll position so the follow effect below can scroll it.
    val listState = rememberLazyListState()
    // Runs again when the active line or following changes. The target is clamped into range: with
    // 10 lines and an active line of 12, it scrolls to 9, and with no lines it uses 0.
    LaunchedEffect(ui.activeLine, follow) {
        val line = ui.activeLine ?: return@LaunchedEffect
        if (follow) listState.animateScrollToItem(line.coerceIn(0, (ui.lines.size - 1).coerceAtLeast(0)))
    }
    // A non-null value opens the report dialog for that line.
    var reportLine by remember { mutableStateOf<TimedLine?>(null) }
    var showLogin by remember { mutableStateOf(false) }
    // Both holders are filled by loadShareContent before the share dialog opens.
    val shareVideoUrl = remember { mutableStateOf("") }
    val shareContent = remember { mutableStateOf(ListenShareContent(seriesLabel = "", headline = "")) }
    var showShare by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    ExamScaffold(
        title = ui.title.ifBlank { "听力" },
        onBack = { navController.popBackStack() },
        actions = {
            if (ui.state == ListenPlayerViewModel.LoadState.Ready) {
                // Builds the share content in a coroutine, then opens the dialog. Only Article
                // sources give a video URL; any other source passes "". It reads uiState.value at
                // tap time, so the newest line state is used.
                IconButton(onClick = {
                    scope.launch {
                        val video = ShadowApiClient.staticUrl((source as? ListenPlayerViewModel.Source.Article)?.videoPath).orEmpty()
                        loadShareContent(uiState.value, video, duration, shareVideoUrl, shareContent)
                        showShare = true
                    }
                }) { Icon(Icons.Filled.Share, contentDescription = "分享") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Shown only when the subtitle is not blank.
            if (ui.subtitle.isNotBlank()) {
                Text(
                    ui.subtitle,
                    Modifier.padding(horizontal = AppSpacing.base),
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when (val state = ui.state) {
                // Only the Ready state shows the settings, subtitles, failure text and controls.
                ListenPlayerViewModel.LoadState.Ready -> {
                    SettingsRow(vm)
                    // Whether the note is needed depends on the lines and the translation toggle,
                    // through shouldShowMissingTranslationNote.
                    if (shouldShowMissingTranslationNote(ui.lines, vm.showTranslation)) MissingTranslationNote()
                    // A null source here leaves the whole Column. That skips the list, the
                    // controls and the closing no-content message.
                    val src = source ?: return@Column
                    // Passed to the rows so a jump to a line turns following back on.
                    val onBackToCurrent = { follow = true }
                    val onReport: (TimedLine) -> Unit = { reportLine = it }
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(AppSpacing.base),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    ) {
                        val lines = ui.lines
                        // Rows are keyed by each line's own index value, not by its list position.
                        items(
                            count = lines.size,
                            key = IndexedItemKey({ _, line -> line.index }, lines),
                            contentType = IndexedContentType(lines),
                        ) { index ->
                            SubtitleItemContent(lines, vm, onBackToCurrent, src, onReport, uiState).invoke(this, index)
                        }
                    }
                    // A player failure message appears under the list in the warning colour.
                    failure?.let {
                        Text(it, Modifier.padding(horizontal = AppSpacing.base), style = AppFont.caption, color = AppColors.rateAgain)
                    }
                    Controls(vm, isPlaying, position, duration)
                }
                // The spinner shows only when a source exists. Without one, only the no-content
                // message below appears.
                ListenPlayerViewModel.LoadState.Idle, ListenPlayerViewModel.LoadState.Loading ->
                    if (source != null) BrowseStateBox(BrowseState.Loading, onRetry = vm::reload)
                is ListenPlayerViewModel.LoadState.Empty -> BrowseStateBox(BrowseState.Empty(state.message), onRetry = vm::reload)
                is ListenPlayerViewModel.LoadState.Failed -> BrowseStateBox(BrowseState.Failed(state.message), onRetry = vm::reload)
                is ListenPlayerViewModel.LoadState.NeedsUnlock -> BrowseStateBox(
                    BrowseState.Empty(state.message.ifBlank { "这部分内容需要会员" }), onRetry = vm::reload,
                )
                is ListenPlayerViewModel.LoadState.NeedsLogin -> MessageWithAction(
                    state.message.ifBlank { "登录后才能收听" }, "去登录",
                ) { showLogin = true }
                // Retry here reloads directly without opening the login sheet.
                ListenPlayerViewModel.LoadState.StaleLogin -> MessageWithAction("登录状态过期了", "重试", vm::reload)
            }
            if (source == null) BrowseStateBox(BrowseState.Empty("没有选中要播放的内容"), onRetry = {})
        }
    }

    // The callbacks are remembered for each view model, so recomposition keeps the same instances.
    // Tapping outside and "从头听" both dismiss the offer.
    ui.resumeOffer?.let { offer ->
        AlertDialog(
            onDismissRequest = remember(vm) { DismissResumeCallback(vm) },
            title = { Text("继续收听？") },
            text = { Text("上次听到 ${formatDuration(offer.position)}") },
            confirmButton = { TextButton(onClick = remember(vm) { AcceptResumeCallback(vm) }) { Text("继续") } },
            dismissButton = { TextButton(onClick = remember(vm) { DismissResumeCallback(vm) }) { Text("从头听") } },
        )
    }
    // reportTarget may give null, and then no dialog opens even though reportLine stays set.
    reportLine?.let { line ->
        val target = source?.let { reportTarget(it, line) }
        if (target != null) LineReportDialog(target, onDismiss = { reportLine = null })
    }
    // After a login the sheet closes and the source is loaded again.
    ExamLoginSheet(open = showLogin, onDismiss = { showLogin = false }, onLoggedIn = {
        showLogin = false
        vm.reload()
    })
    // The share card sits in a rounded Surface inside a dialog, and closing the sheet hides it.
    if (showShare) {
        Dialog(onDismissRequest = { showShare = false }) {
            Surface(shape = RoundedCornerShape(AppSpacing.md)) {
                ShareCardSheet(title = "分享这一句", fileName = "listen", onClose = { showShare = false }) {
                    ListenShareCard(shareContent.value)
                }
            }
        }
    }
}

@Composable
private fun SettingsRow(vm: ListenPlayerViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = AppSpacing.base, vertical = AppSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tap moves to the next speed and wraps around. With 4 speeds, index 3 goes back to
        // 0. This chip never shows as selected.
        FilterChip(vm.speedLabel, false) { vm.speedIndex = (vm.speedIndex + 1) % vm.speeds.size }
        FilterChip("假名", vm.showFurigana) { vm.showFurigana = !vm.showFurigana }
        FilterChip("译文", vm.showTranslation) { vm.showTranslation = !vm.showTranslation }
        // An index with no label falls back to "标准". Taps cycle through fontSizes the same way as
        // speeds.
        FilterChip("字号 ${vm.fontSizeLabels.getOrElse(vm.fontSizeIndex) { "标准" }}", false) {
            vm.fontSizeIndex = (vm.fontSizeIndex + 1) % vm.fontSizes.size
        }
    }
}

@Composable
private fun Controls(vm: ListenPlayerViewModel, isPlaying: Boolean, position: Double, duration: Double) {
    Column(Modifier.fillMaxWidth().padding(AppSpacing.base)) {
        // The bar shows position over duration, so 30 s of 120 s gives 0.25. A duration of zero or
        // less shows 0 rather than dividing.
        ThinProgressBar(if (duration > 0) position / duration else 0.0)
        Row(Modifier.fillMaxWidth().padding(top = AppSpacing.xs)) {
            Text(formatDuration(position), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Takes up the free width so the total time sits at the right edge.
            Box(Modifier.weight(1f))
            Text(formatDuration(duration), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // The line callbacks are remembered for each view model, like the resume ones.
            IconButton(onClick = remember(vm) { PreviousLineCallback(vm) }) { Icon(Icons.Filled.SkipPrevious, contentDescription = "上一句") }
            // Play and pause go straight to the shared player, not through the view model.
            IconButton(onClick = { ListenPlayer.toggle() }) {
                Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (isPlaying) "暂停" else "播放")
            }
            IconButton(onClick = remember(vm) { NextLineCallback(vm) }) { Icon(Icons.Filled.SkipNext, contentDescription = "下一句") }
            IconButton(onClick = remember(vm) { ReplayLineCallback(vm) }) { Icon(Icons.Filled.Replay, contentDescription = "重听这句") }
        }
    }
}

@Composable
private fun MessageWithAction(message: String, action: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(AppSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(message, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onClick) { Text(action) }
    }
}

/** The share card: source line, headline, the quoted line with its translation, and the time. */
@Composable
private fun ListenShareCard(content: ListenShareContent) {
    // The card uses white text on the primary colour, and each optional field below is left out
    // when it is null.
    Column(
        Modifier.background(AppColors.primary).padding(AppSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        Text(content.sourceLine, style = AppFont.caption, color = androidx.compose.ui.graphics.Color.White)
        Text(content.headline, style = AppFont.heading, color = androidx.compose.ui.graphics.Color.White)
        content.quoteJa?.let { Text(it, style = AppFont.jpBody, color = androidx.compose.ui.graphics.Color.White) }
        content.quoteZh?.let { Text(it, style = AppFont.body, color = androidx.compose.ui.graphics.Color.White) }
        content.timeText?.let { Text(it, style = AppFont.caption, color = androidx.compose.ui.graphics.Color.White) }
        ShareCardBrandFooter()
    }
}

/** Reports one subtitle line through ContentReportViewModel: problem kinds, a note, submit. */
@Composable
private fun LineReportDialog(target: ContentReportTarget, onDismiss: () -> Unit) {
    // The key is built from metaQuery, so each target gets its own view model in the owner's
    // store. Reopening the same line reuses it along with its state, such as a receipt.
    val vm: ContentReportViewModel = viewModel(key = "report-${target.metaQuery}") { ContentReportViewModel(target) }
    val ui = vm.ui.collectAsState().value
    // Loads once for each view model instance.
    LaunchedEffect(vm) { vm.load() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("这句有问题？") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                Text(target.displayTitle, style = AppFont.body)
                // Once a receipt exists, the form gives way to a thank-you, the confirm button
                // becomes close and cancel is hidden.
                if (ui.receipt != null) {
                    Text("已提交，谢谢指正", style = AppFont.caption, color = AppColors.primary)
                } else {
                    ui.kindLabels.forEach { kind ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each box is checked when its kind key is in the selected set, and a
                            // tap toggles that key.
                            Checkbox(checked = kind.key in ui.selected, onCheckedChange = { vm.toggle(kind.key) })
                            Text(kind.label, style = AppFont.caption)
                        }
                    }
                    OutlinedTextField(
                        value = ui.body,
                        onValueChange = vm::setBody,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("哪里不对（可选）") },
                    )
                    // The view model's error appears under the note field.
                    ui.error?.let { Text(it, style = AppFont.caption, color = AppColors.rateAgain) }
                }
            }
        },
        confirmButton = {
            if (ui.receipt != null) {
                TextButton(onClick = onDismiss) { Text("关闭") }
            } else {
                // Submit is disabled while a submit is in progress, and its label switches to
                // "提交中…".
                TextButton(onClick = vm::submit, enabled = !ui.submitting) { Text(if (ui.submitting) "提交中…" else "提交") }
            }
        },
        dismissButton = { if (ui.receipt == null) TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
