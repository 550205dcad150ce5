/*
 * The report screens in their plainest form: the report centre (my reports, submit an issue, the
 * finder board) over ReportCenterViewModel, the content correction form over
 * ContentReportViewModel (as a bottom sheet opened from the content it corrects), and the
 * suggestion board with votes over SuggestionBoardViewModel.
 */
package com.pelrefen.japanese.ui.report

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.api.SuggestionResponse
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.report.ContentReportTarget
import com.pelrefen.japanese.data.report.IssueEnvCollector
import com.pelrefen.japanese.data.report.IssueKind
import com.pelrefen.japanese.ui.exam.ExamCard
import com.pelrefen.japanese.ui.exam.ExamLoginSheet
import com.pelrefen.japanese.ui.exam.ExamPlaceholder
import com.pelrefen.japanese.ui.exam.ExamPrimaryButton
import com.pelrefen.japanese.ui.exam.ExamRowsCard
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.exam.ExamStateView
import com.pelrefen.japanese.ui.listen.FilterChip
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// ─── 报告中心 ───────────────────────────────────────────────────────────────

@Composable
fun ReportCenterScreen(
    onBack: () -> Unit,
    viewModel: ReportCenterViewModel = viewModel { ReportCenterViewModel() },
) {
    // Collecting the flow as state makes every new ReportCenterUi value recompose the whole
    // screen, including whichever tab is showing.
    val ui by viewModel.ui.collectAsState()
    // The Unit key runs load once each time this screen enters composition. The view model
    // outlives the composition, so load runs again whenever the screen is recreated over the same
    // view model.
    LaunchedEffect(Unit) { viewModel.load() }
    ExamScaffold("我的报告", onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index is the enum ordinal, and the tabs are emitted by iterating
            // ReportTab.entries in declaration order. The nth tab therefore always lines up with
            // the entry whose ordinal is n.
            TabRow(selectedTabIndex = ui.tab.ordinal) {
                ReportTab.entries.forEach { t ->
                    Tab(selected = ui.tab == t, onClick = { viewModel.select(t) }, text = { Text(t.label) })
                }
            }
            // Each tab body fills the remaining height, so the spinner and placeholders inside can
            // size against it.
            Box(Modifier.fillMaxSize()) {
                when (ui.tab) {
                    // Only the MINE tab is gated by ui.state. NEW and BOARD render whatever the
                    // load state is, so the issue form stays usable even when the report list
                    // failed or needs login.
                    ReportTab.MINE -> if (ui.state != ExamLoadState.Ready) {
                        // ExamStateView receives this tab's own login prompt and closed title, and
                        // retrying simply calls load again.
                        ExamStateView(ui.state, loginPrompt = "登录后查看你的报告", closedTitle = "报告中心暂未开放", onRetry = viewModel::load)
                    } else {
                        MyReportsList(ui)
                    }
                    // IssueForm receives the whole view model because its chips, fields and
                    // buttons all write back through it.
                    ReportTab.NEW -> IssueForm(ui, viewModel)
                    // BoardList decides for itself between a spinner and the ranked rows, based on
                    // ui.boardLoaded.
                    ReportTab.BOARD -> BoardList(ui)
                }
            }
        }
    }
}

/**
 * Lists the learner's reports. A summary card always comes first, then a placeholder when there
 * are no reports, then one card per report in ui.items order.
 */
@Composable
private fun MyReportsList(ui: ReportCenterUi) {
    LazyColumn(
        contentPadding = PaddingValues(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // Null totals and points from the summary are shown as 0 rather than as the text "null".
        item {
            ExamCard {
                Text(
                    "共 ${ui.summary.total ?: 0} 条 · 积分 ${ui.summary.points ?: 0}",
                    style = AppFont.body, color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        // The placeholder is added after the summary card rather than replacing it, so "共 0 条 · 积分
        // 0" still shows above it.
        if (ui.items.isEmpty()) {
            item { ExamPlaceholder(Icons.Filled.Inbox, "还没有报告", "做题或看内容时发现问题，点「纠错」就会出现在这里") }
        }
        // Each row's key comes from IndexedKey, built from an id extractor that casts each element
        // to MyReport. Keys follow the report rather than its position, so rows keep their state
        // when the list shifts.
        items(ui.items.size, key = IndexedKey({ (it as com.pelrefen.japanese.data.report.MyReport).id }, ui.items)) { i ->
            val r = ui.items[i]
            ExamCard {
                // The header row puts the source first, then the status, then the optional points
                // and unread markers.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    Text(r.sourceLabel, fontSize = 12.sp, color = AppColors.primaryText)
                    // weight(1f) lets the status take all spare width, pushing the points and
                    // unread markers to the right edge.
                    Text(r.statusLabelText, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                    // Points show only when above zero, so a report that earned nothing has no
                    // "+0".
                    if (r.awardedPoints > 0) Text("+${r.awardedPoints}", fontSize = 12.sp, color = AppColors.rateGood)
                    // The unread marker is driven only by r.isUnread, independent of whether a
                    // reply text is present.
                    if (r.isUnread) Text("新回复", fontSize = 12.sp, color = AppColors.rateAgain)
                }
                // A null report text renders as an empty line instead of "null".
                Text(r.text.orEmpty(), style = AppFont.body)
                // The reply line appears only when reply is non-null and non-empty, and it carries
                // a "回复：" prefix.
                r.reply?.takeIf { it.isNotEmpty() }?.let { Text("回复：$it", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}

/**
 * Issue submission tab. Once ui.done is set it shows only a thank-you card with the returned
 * summary and a button to backToMine; otherwise it shows the kind chips, two text fields, any
 * error and the submit button.
 */
@Composable
private fun IssueForm(ui: ReportCenterUi, viewModel: ReportCenterViewModel) {
    // Copying ui.done into a local lets the null check below smart-cast it, so done.summary can be
    // read without !!.
    val done = ui.done
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // After a successful submit, the receipt replaces the form entirely.
        if (done != null) {
            ExamCard {
                Text("收到了，谢谢", style = AppFont.heading)
                done.summary?.let { Text(it, style = AppFont.body) }
            }
            ExamPrimaryButton("看我的报告", onClick = viewModel::backToMine)
            // Returning from the Column lambda stops here, so none of the form below is emitted
            // while the receipt shows.
            return@Column
        }
        // There is one chip per IssueKind, and the chip equal to ui.kind is the selected one.
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            IssueKind.entries.forEach { k -> FilterChip(k.label, ui.kind == k) { viewModel.selectKind(k) } }
        }
        // The captions and placeholders come from ui.labels rather than fixed strings, so the view
        // model controls their wording.
        val labels = ui.labels
        Text(labels.action, style = AppFont.caption)
        // Both fields are controlled. They display ui.action and ui.result, and each keystroke
        // goes through setAction or setResult, so the text shown is whatever the view model stores
        // back.
        OutlinedTextField(ui.action, viewModel::setAction, placeholder = { Text(labels.actionPlaceholder) }, minLines = 3, modifier = Modifier.fillMaxWidth())
        Text(labels.result, style = AppFont.caption)
        OutlinedTextField(ui.result, viewModel::setResult, placeholder = { Text(labels.resultPlaceholder) }, minLines = 3, modifier = Modifier.fillMaxWidth())
        // The issue error sits between the fields and the button and is hidden while ui.issueError
        // is null.
        ui.issueError?.let { Text(it, color = AppColors.error, style = AppFont.caption) }
        // The button is disabled and relabelled while ui.submitting is true, so a second tap
        // cannot start another submit. On tap, IssueEnvCollector gathers the environment from the
        // app context, tagged "report_center", at that moment and hands it to submitIssue.
        ExamPrimaryButton(
            title = if (ui.submitting) "提交中…" else "提交",
            enabled = !ui.submitting,
            onClick = { viewModel.submitIssue(IssueEnvCollector.collect(AppContainer.instance.context, "report_center")) },
        )
    }
}

/**
 * Finder board tab. It shows a centred spinner until ui.boardLoaded, then a header with
 * ui.boardDays, and then either a placeholder or one row per board entry.
 */
@Composable
private fun BoardList(ui: ReportCenterUi) {
    // This early return means the header and rows are never drawn while the board is still
    // loading.
    if (!ui.boardLoaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.base)) {
        Text("近 ${ui.boardDays} 天找错榜", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(AppSpacing.sm))
        // A loaded but empty board shows a placeholder instead of an empty card.
        if (ui.board.isEmpty()) {
            ExamPlaceholder(Icons.Filled.Inbox, "榜上还没有人")
        } else {
            ExamRowsCard {
                // A divider goes before every row except the first, so n rows get n − 1 dividers.
                ui.board.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider()
                    Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                        // The rank shown is row.rank from the data, not the list position i.
                        Text("${row.rank}", fontSize = 16.sp, modifier = Modifier.padding(end = AppSpacing.md))
                        Text(row.name.orEmpty(), style = AppFont.body, modifier = Modifier.weight(1f))
                        // Null accepted counts and points both read as 0, for example "采纳 0 · 0
                        // 分".
                        Text("采纳 ${row.accepted ?: 0} · ${row.points ?: 0} 分", style = AppFont.caption)
                    }
                }
            }
        }
    }
}

// ─── 内容纠错 ───────────────────────────────────────────────────────────────

/**
 * Correction form for a word, grammar point or sentence, opened as a sheet over that content.
 * [examples] are the word card's example sentences (text, translation) the report may pin.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentReportSheet(
    target: ContentReportTarget,
    onDismiss: () -> Unit,
    examples: List<Pair<String, String>> = emptyList(),
) {
    // The key combines typeName, targetId and displayTitle, so each target gets its own view model
    // instead of reusing one made for an earlier target under the same owner. The factory runs
    // only on first creation, so examples passed later under the same key are not picked up.
    val viewModel: ContentReportViewModel = viewModel(key = "content-report-${target.typeName}-${target.targetId}-${target.displayTitle}") {
        ContentReportViewModel(target, examples)
    }
    val ui by viewModel.ui.collectAsState()
    // load runs once per entry into composition. Reopening the sheet for the same target reuses
    // the keyed view model and loads again.
    LaunchedEffect(Unit) { viewModel.load() }
    // Dismissal by swipe or outside tap only calls onDismiss. The sheet stays up until the caller
    // stops composing it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.lg).padding(bottom = AppSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        ) {
            Text("纠错 · ${target.displayTitle}", style = AppFont.heading)
            // Taking ui.receipt into a local allows the smart cast used for receipt.rewardHint
            // below.
            val receipt = ui.receipt
            // Branch order matters. A receipt wins over everything, so after a submit the
            // thank-you stays regardless of ui.state. A state other than Ready comes next, and the
            // form shows only when neither applies.
            when {
                receipt != null -> {
                    Text("收到了，我们会核对", style = AppFont.body)
                    receipt.rewardHint?.let { Text(it, style = AppFont.caption, color = AppColors.rateGood) }
                    // The confirm button calls the same onDismiss the sheet uses, so closing is
                    // the caller's job.
                    ExamPrimaryButton("好的", onClick = onDismiss)
                }
                // The state view gets a fixed 240dp box inside the sheet, whose content otherwise
                // sizes to its children.
                ui.state != ExamLoadState.Ready -> Box(Modifier.fillMaxWidth().height(240.dp)) {
                    ExamStateView(ui.state, loginPrompt = "登录后可以纠错", closedTitle = "纠错暂未开放", onRetry = viewModel::load)
                }
                else -> {
                    // An earlier report only adds this note. The full form still shows and can be
                    // submitted again.
                    if (ui.isReported) Text("你已经报过这一条，可以改了再提交", style = AppFont.caption, color = AppColors.textSecondary)
                    // Both the row click and the checkbox call toggle with the same key, so
                    // tapping anywhere on the row flips it. The check mark is derived from
                    // membership in ui.selected.
                    ui.kindLabels.forEach { k ->
                        Row(Modifier.fillMaxWidth().clickable { viewModel.toggle(k.key) }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = k.key in ui.selected, onCheckedChange = { viewModel.toggle(k.key) })
                            Text(k.label, style = AppFont.body)
                        }
                    }
                    if (viewModel.showsExamplePicker) {
                        Text("哪一句例句？", style = AppFont.caption)
                        // Chips show only the Japanese half of each pair, and the chip whose index
                        // equals ui.pickedExample is selected.
                        viewModel.examples.forEachIndexed { i, (ja, _) ->
                            FilterChip(ja, ui.pickedExample == i) { viewModel.pickExample(i) }
                        }
                    }
                    // Token chips sit in a horizontally scrolling row, so a long sentence does not
                    // wrap. The chosen token is passed to pickToken by its index in target.tokens.
                    if (viewModel.showsTokenPicker) {
                        Text("点一下是哪个词", style = AppFont.caption)
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                            target.tokens.forEachIndexed { i, t -> FilterChip(t.surface, ui.pickedToken == i) { viewModel.pickToken(i) } }
                        }
                    }
                    // The claimed-value field appears only when claimKind is non-null. Its label
                    // asks for a hiragana reading when claimKind is "furigana" and a spelling
                    // otherwise, and the current reading shows underneath only when
                    // pickedTokenReading is non-null.
                    if (viewModel.claimKind != null) {
                        OutlinedTextField(
                            ui.claimed, viewModel::setClaimed, singleLine = true, modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (viewModel.claimKind == "furigana") "正确读音（平假名）" else "正确写法") },
                            supportingText = viewModel.pickedTokenReading?.let { r -> { Text("现在的读音：$r") } },
                        )
                    }
                    // The placeholder states the limit from ContentReportViewModel.MAX_BODY.
                    OutlinedTextField(
                        ui.body, viewModel::setBody, minLines = 3, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("说一句哪里不对（最多 ${ContentReportViewModel.MAX_BODY} 字）") },
                    )
                    ui.error?.let { Text(it, color = AppColors.error, style = AppFont.caption) }
                    // As in the issue form, ui.submitting both disables the button and swaps its
                    // label.
                    ExamPrimaryButton(
                        title = if (ui.submitting) "提交中…" else "提交",
                        enabled = !ui.submitting,
                        onClick = viewModel::submit,
                    )
                }
            }
        }
    }
}

// ─── 建议墙 ─────────────────────────────────────────────────────────────────

@Composable
fun SuggestionBoardScreen(
    onBack: () -> Unit,
    viewModel: SuggestionBoardViewModel = viewModel { SuggestionBoardViewModel() },
) {
    // Here ui is kept as a State object rather than delegated, because the State itself is handed
    // to SuggestionItemContent below. Reads go through ui.value.
    val ui = viewModel.ui.collectAsState()
    LaunchedEffect(Unit) { viewModel.load() }
    // needLogin and writing are plain remember state in this composition, not view model state, so
    // they reset if the composition is recreated.
    var needLogin by remember { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    // The add action opens the composer only when viewModel.canWrite holds, and otherwise opens
    // the login sheet.
    ExamScaffold(
        title = "建议墙",
        onBack = onBack,
        actions = {
            IconButton(onClick = { if (viewModel.canWrite) writing = true else needLogin = true }) {
                Icon(Icons.Filled.Add, "提建议")
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val state = ui.value
            // The spinner and the error take over only while the list is empty. A reload or error
            // that happens with items already loaded keeps the old list on screen.
            when {
                state.loading && state.items.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // Passing state.error straight through is possible because the condition has just
                // checked it against null. Retry calls load again.
                state.error != null && state.items.isEmpty() -> ExamPlaceholder(Icons.Filled.Inbox, state.error, actionLabel = "重试", onAction = viewModel::load)
                state.items.isEmpty() -> ExamPlaceholder(Icons.Filled.Inbox, "还没有建议", "点右上角提第一个")
                else -> {
                    val items = state.items
                    // The row renderer is built once per recomposition from the items, the view
                    // model and the State. It receives a callback that opens the login sheet, and
                    // the lazy items below invoke it with their scope and index.
                    val row = SuggestionItemContent(items, viewModel, ui) { needLogin = true }
                    LazyColumn(
                        contentPadding = PaddingValues(AppSpacing.base),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    ) {
                        // Rows are keyed through IndexedKey by suggestion id, not by position.
                        items(items.size, key = IndexedKey({ (it as SuggestionResponse).id }, items)) { index -> row(this, index) }
                    }
                }
            }
        }
    }
    // The dialog's title, body and sending state are remembered inside this block, so they are
    // dropped when writing turns false and every reopen starts blank.
    if (writing) {
        var title by remember { mutableStateOf("") }
        var body by remember { mutableStateOf("") }
        var sending by remember { mutableStateOf(false) }
        // Confirm is enabled only with a non-blank title and no send in flight. It sends the
        // trimmed title and turns a blank body into null. The callback clears sending and closes
        // only when ok, so on failure the typed text stays for another try.
        AlertDialog(
            onDismissRequest = { writing = false },
            title = { Text("提个建议") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // take(60) and take(500) cut input at the limit as it arrives, including
                    // pasted text, so no over-long value is ever stored.
                    OutlinedTextField(title, { title = it.take(60) }, singleLine = true, label = { Text("一句话说清楚") })
                    OutlinedTextField(body, { body = it.take(500) }, minLines = 3, label = { Text("补充（可选）") })
                }
            },
            confirmButton = {
                TextButton(enabled = title.isNotBlank() && !sending, onClick = {
                    sending = true
                    viewModel.create(title.trim(), body.trim().ifEmpty { null }) { ok -> sending = false; if (ok) writing = false }
                }) { Text("提交") }
            },
            dismissButton = { TextButton(onClick = { writing = false }) { Text("取消") } },
        )
    }
    // After a login through this sheet, the board reloads.
    ExamLoginSheet(open = needLogin, onDismiss = { needLogin = false }, onLoggedIn = viewModel::load)
}

/** One suggestion: title, body, status, official reply, and the vote button. */
@Composable
fun SuggestionRow(item: SuggestionResponse, busy: Boolean, onVote: () -> Unit) {
    // Draws one suggestion as a card, with text on the left and the vote column on the right.
    // Voting is delegated entirely to onVote.
    ExamCard {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text column all width not taken by the vote column.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, style = AppFont.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                // The body line is skipped when body is null or empty.
                item.body?.takeIf { it.isNotEmpty() }?.let { Text(it, style = AppFont.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Only the non-null parts are joined with " · ". With a display name and a status
                // but no adopted_in, this reads "name · status", and with all three null the line
                // is empty.
                Text(
                    listOfNotNull(item.display_name, item.status, item.adopted_in?.let { "已在 $it 采纳" }).joinToString(" · "),
                    style = AppFont.small, color = AppColors.textPlaceholder,
                )
                // The official reply shows only when present and non-empty.
                item.official_reply?.takeIf { it.isNotEmpty() }?.let { Text("官方回复：$it", style = AppFont.small, color = AppColors.primaryText) }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The vote button is disabled while busy, which the caller sets from the vote in
                // flight.
                IconButton(onClick = onVote, enabled = !busy) {
                    // my_vote switches the icon between filled and outlined and the tint between
                    // primary and secondary.
                    Icon(
                        if (item.my_vote) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, "投票",
                        tint = if (item.my_vote) AppColors.primary else AppColors.textSecondary,
                    )
                }
                Text("${item.vote_count}", style = AppFont.small)
            }
        }
    }
}
