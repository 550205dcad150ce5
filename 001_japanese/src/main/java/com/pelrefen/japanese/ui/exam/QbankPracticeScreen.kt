/*
 * The practice / mock session screen over QbankPracticeViewModel: the question with its passage,
 * images and audio, the options, the confidence and error-reason steps, the result with its
 * explanation, previous / next / hand in, and the top-bar actions (timer, favourite, note, report,
 * answer sheet). When the session has a finish result it is handed to the result page through
 * ExamNavState.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.QbankConfidence
import com.pelrefen.japanese.data.exam.QbankErrorReason
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.data.exam.QbankReportKind
import com.pelrefen.japanese.ui.listen.FilterChip
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One practice session. [onFinished] runs once the session has a finish result, after it was
 * stored in [ExamNavState] (finishResult, finishTotal, finishBank, bankName).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QbankPracticeScreen(
    entry: QbankEntry,
    nav: QbankNav,
    onFinished: () -> Unit,
    viewModel: QbankPracticeViewModel = viewModel(key = "practice-$entry") { QbankPracticeViewModel(entry) },
) {
    val ui by viewModel.ui.collectAsState()
    val audio = remember { QbankAudioController() }
    val scope = rememberCoroutineScope()
    var sheetOpen by remember { mutableStateOf(false) }
    var noteOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so load runs once when the screen enters composition and not on each
    // recomposition; later loads come only through the state view's onRetry.
    LaunchedEffect(Unit) { viewModel.load() }
    // Keyed on the audio controller, so the dispose callback of QbankAudioDisposable runs when the
    // screen leaves composition.
    DisposableEffect(audio) { QbankAudioDisposable(audio) }
    // Keyed on the view model, so flushStudyTime runs when the screen leaves composition and also
    // if a different view model instance replaces this one.
    DisposableEffect(viewModel) { FlushStudyTimeOnDispose(viewModel) }
    // current stays null until the view model has a question to show; while it is null the screen
    // shows the state view and no top-bar actions.
    val current = ui.current
    // Re-runs each time the question id changes; takeIf turns an empty audioUrl into null, so
    // attach receives null both when the question has no audio and when its URL is an empty
    // string.
    LaunchedEffect(current?.id) { audio.attach(current?.audioUrl?.takeIf { it.isNotEmpty() }) }
    // While a url is attached, the loop ticks the controller every 250 ms, about four updates a
    // second; once url reads null the loop ends, and the effect restarts whenever the url value
    // seen here changes.
    LaunchedEffect(audio.url) {
        while (audio.url != null) {
            audio.tick()
            delay(250)
        }
    }
    // The result is read into a local so that the effect key and the null check below use the same
    // value.
    val finished = ui.finishResult
    // Keyed on the finish result, so the hand-off to the result page runs once for each distinct
    // result and not on every recomposition.
    LaunchedEffect(finished) {
        if (finished != null) {
            // All ExamNavState fields are written before onFinished, so the result page finds them
            // filled when it opens.
            ExamNavState.finishResult = finished
            ExamNavState.finishTotal = ui.total
            // Both entry shapes carry a bank, so the bank is taken from whichever shape started
            // this session.
            ExamNavState.finishBank = when (entry) {
                is QbankEntry.Questions -> entry.bank
                is QbankEntry.ListKind -> entry.bank
            }
            ExamNavState.bankName = ui.bankName
            onFinished()
        }
    }

    // Title fallback chain: a paperTitle of "" becomes null through takeIf, which falls through to
    // kindLabel; if kindLabel is also null, bankName is used, and an empty bankName gives the
    // fixed practice title.
    val title = ui.paperTitle?.takeIf { it.isNotEmpty() } ?: ui.kindLabel ?: ui.bankName.ifEmpty { "真题练习" }
    ExamScaffold(
        title = title,
        onBack = nav.back,
        actions = {
            if (ui.timed && ui.timeText.isNotEmpty()) {
                // The timer shows only in timed sessions with non-empty text; the warning state
                // and the time-up state both use the rateAgain colour.
                Text(
                    ui.timeText,
                    color = if (ui.timeUp || ui.timeWarn) AppColors.rateAgain else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppFont.captionMono,
                )
            }
            if (current != null) {
                // These actions all act on the current question, which is why they are only drawn
                // when one exists.
                IconButton(onClick = { viewModel.toggleFavorite() }) {
                    Icon(if (ui.favorited) Icons.Filled.Star else Icons.Filled.StarBorder, "收藏",
                        tint = if (ui.favorited) AppColors.warning else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Each of these three buttons only raises a flag; the dialogs and the sheet are
                // composed after the scaffold.
                IconButton(onClick = { noteOpen = true }) { Icon(Icons.Filled.Edit, "笔记") }
                IconButton(onClick = { reportOpen = true }) { Icon(Icons.Filled.Flag, "报错") }
                IconButton(onClick = { sheetOpen = true }) { Icon(Icons.Filled.GridView, "答题卡") }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Either condition is enough to show the state view: a load state that is not ready,
            // or a ready state with no current question.
            if (!ui.state.isReady() || current == null) {
                ExamStateView(
                    state = ui.state,
                    loginPrompt = "登录后开始刷题",
                    intro = ui.quotaHint,
                    closedTitle = "题库暂未开放",
                    onRetry = viewModel::load,
                )
                // Leaves the Box content early, so the question column below is never composed
                // without a current question.
                return@Box
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // index is zero-based, so the first of 20 questions reads "1 / 20".
                Text(
                    "${ui.index + 1} / ${ui.questions.size} · ${current.sectionLabelText} · ${current.mondaiLabelText}",
                    style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shows the locked-question hint only when lockedCount is above zero.
                if (ui.lockedCount > 0) {
                    Text("还有 ${ui.lockedCount} 题需要会员解锁", style = AppFont.caption, color = AppColors.textPlaceholder)
                }
                // Each toggle passes the negation of the flag read in this composition, so a tap
                // flips whichever value is shown.
                ui.currentPassage?.let { p ->
                    QbankPassageCard(
                        p, ui.passageOpen, { viewModel.setPassageOpen(!ui.passageOpen) },
                        ui.passageCnOpen, { viewModel.setPassageCnOpen(!ui.passageCnOpen) },
                    )
                }
                StemText(current.stemText, 17)
                QbankImageStrip(current.imageList)
                // The audio card follows the controller rather than the question, so it appears
                // only after attach has received a non-empty URL.
                if (audio.url != null) {
                    ExamCard {
                        Text(ui.audioTitle, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { audio.toggle() }) {
                                Icon(if (audio.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, "播放")
                            }
                            IconButton(onClick = { audio.replay() }) { Icon(Icons.Filled.Replay, "重播") }
                            LinearProgressIndicator(progress = { audio.progress }, modifier = Modifier.weight(1f))
                            // The label shows the speed that is active now, not the speed the next
                            // tap will switch to.
                            TextButton(onClick = { audio.toggleSlow() }) { Text(if (audio.isSlow) "0.75×" else "1×") }
                        }
                    }
                }
                // Copied into a local val so Kotlin can smart-cast it to non-null in the when
                // branches and the result card below.
                val result = ui.result
                // Options are numbered from 1, the same scale as ui.chosen and result.correctIdx.
                current.optionList.forEachIndexed { i, opt ->
                    val n = i + 1
                    // Order matters: the correct option is tested first, so a right choice shows
                    // CORRECT and never WRONG. With correctIdx 2 and chosen 3, option 2 is
                    // CORRECT, option 3 is WRONG and the others are NONE. In mock sessions both
                    // result branches are skipped, so the chosen option stays CHOSEN even in the
                    // RESULT phase.
                    val mark = when {
                        ui.phase == PracticePhase.RESULT && result != null && !ui.isMock && n == result.correctIdx -> OptionMark.CORRECT
                        ui.phase == PracticePhase.RESULT && result != null && !ui.isMock && n == ui.chosen -> OptionMark.WRONG
                        n == ui.chosen -> OptionMark.CHOSEN
                        else -> OptionMark.NONE
                    }
                    // Rows accept taps only before the RESULT phase and while no submission is
                    // pending.
                    QbankOptionRow(n, opt, mark, ui.phase != PracticePhase.RESULT && !ui.submitting) { viewModel.choose(n) }
                }
                // The confidence step shows one button per QbankConfidence entry; all of them are
                // disabled while a submission is pending.
                if (ui.phase == PracticePhase.CONFIDENCE) {
                    Text("有把握吗？", style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        QbankConfidence.entries.forEach { c ->
                            OutlinedButton(onClick = { viewModel.pickConfidence(c) }, enabled = !ui.submitting, modifier = Modifier.weight(1f)) {
                                Text(c.label)
                            }
                        }
                    }
                }
                // Same gate as the result marks above, so a mock session never reveals correctness
                // or explanations during the session.
                if (ui.phase == PracticePhase.RESULT && result != null && !ui.isMock) {
                    ExamCard {
                        Text(
                            if (result.correct) "答对了" else "答错了 · 正确答案是 ${result.correctIdx}",
                            color = if (result.correct) AppColors.rateGood else AppColors.rateAgain,
                            style = AppFont.heading,
                        )
                        result.bandLabel?.let { Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        // needReason is a nullable Boolean; comparing it with true treats null the
                        // same as false.
                        if (!result.correct && result.needReason == true) {
                            Text("错在哪儿？", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                                // Only one reason shows as selected: each chip is compared with
                                // the single ui.errorReason value.
                                QbankErrorReason.entries.forEach { r ->
                                    FilterChip(r.label, ui.errorReason == r) { viewModel.pickErrorReason(r) }
                                }
                            }
                        }
                        result.explain?.let { ex ->
                            ex.whyRight?.let { Text(it, fontSize = 14.sp, lineHeight = 22.sp) }
                            // Missing gloss or reason text becomes an empty string and trim
                            // removes only the outer spaces; with both missing, option 2 prints as
                            // "2.".
                            ui.orderedExplainOptions(ex).forEach { o ->
                                Text(
                                    "${o.i}. ${o.gloss.orEmpty()} ${o.reason.orEmpty()}".trim(),
                                    fontSize = 13.sp,
                                    color = if (o.ok) AppColors.rateGood else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            ex.takeaway?.let { Text(it, fontSize = 13.sp, color = AppColors.primaryText) }
                        } ?: result.explanation?.let { Text(it, fontSize = 14.sp, lineHeight = 22.sp) }
                    }
                }
                // An empty note means there is no note, so the card appears only when saved text
                // exists.
                if (ui.note.isNotEmpty()) {
                    ExamCard {
                        Text("我的笔记", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(ui.note, style = AppFont.body)
                    }
                }
                // The status line appears only after this question has been reported.
                if (ui.reported) {
                    Text(ui.reportStatusLabel, style = AppFont.caption, color = AppColors.textPlaceholder)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                    // Previous is disabled on the first question; no other bound is checked here.
                    OutlinedButton(onClick = { viewModel.previous() }, enabled = !ui.isFirst, modifier = Modifier.weight(1f)) {
                        Text("上一题")
                    }
                    // While a submission is pending, the button shows a progress label and is
                    // disabled, so next cannot be sent twice.
                    ExamPrimaryButton(
                        title = if (ui.submitting) "提交中…" else ui.nextLabel,
                        onClick = { viewModel.next() },
                        enabled = !ui.submitting,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Leaves trailing room below the buttons at the end of the scroll.
                Spacer(Modifier.height(AppSpacing.xl))
            }
        }
    }

    // The sheet is composed outside the scaffold, so it overlays the whole screen and not just the
    // question column.
    if (sheetOpen) {
        ModalBottomSheet(onDismissRequest = { sheetOpen = false }) {
            Text("答题卡", style = AppFont.heading, modifier = Modifier.padding(horizontal = AppSpacing.lg))
            // Reads the question list once, so the key, span, content type and cell lookups all
            // index the same list.
            val items = ui.questions
            // Six fixed columns: for 20 questions that is three full rows plus a row of two cells.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxWidth().padding(AppSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // Cells are keyed by question id, which lets the grid keep each cell's identity
                // across list changes; lazy grid keys must be unique, so ids must not repeat
                // within the list.
                items(
                    count = items.size,
                    key = QbankAnswerSheetKey({ _, q -> q.id }, items),
                    span = QbankAnswerSheetSpan({ _, _ -> GridItemSpan(1) }, items),
                    contentType = QbankAnswerSheetContentType(items),
                ) { index ->
                    QbankAnswerSheetItem(items, index, ui) { i ->
                        viewModel.applyIndex(i)
                        // Closing the sheet after the jump shows the chosen question straight
                        // away.
                        sheetOpen = false
                    }
                }
            }
            // The sheet closes before finish is called; the result itself arrives later through
            // the finish effect near the top of the screen.
            ExamPrimaryButton(
                title = if (ui.isMock) "交卷" else "结束练习",
                onClick = { sheetOpen = false; viewModel.finish() },
                modifier = Modifier.padding(AppSpacing.lg),
                enabled = !ui.submitting,
            )
        }
    }

    if (noteOpen) {
        // The draft is seeded from the saved note and re-seeded when the question id changes. It
        // is dropped when the dialog closes, so each opening starts from the saved note.
        var draft by remember(current?.id) { mutableStateOf(ui.note) }
        AlertDialog(
            onDismissRequest = { noteOpen = false },
            title = { Text("笔记") },
            text = {
                OutlinedTextField(draft, { draft = it.take(500) }, minLines = 3, placeholder = { Text("写点自己的理解，清空即删除") })
            },
            confirmButton = { TextButton(onClick = { viewModel.saveNote(draft); noteOpen = false }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { noteOpen = false }) { Text("取消") } },
        )
    }

    if (reportOpen) {
        // These four states live only while the dialog is composed, so every opening starts fresh,
        // with ANSWER as the kind and no option, text or error.
        var kind by remember { mutableStateOf(QbankReportKind.ANSWER) }
        var claimed by remember { mutableStateOf<Int?>(null) }
        var body by remember { mutableStateOf("") }
        var problem by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { reportOpen = false },
            title = { Text("这题有问题") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // Report kinds are laid out in rows of three; five kinds would give one row of
                    // three and one row of two.
                    QbankReportKind.entries.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                            row.forEach { k -> FilterChip(k.label, kind == k) { kind = k } }
                        }
                    }
                    // The option picker is shown only for the ANSWER kind. Its range is 1 up to
                    // the option count, which becomes empty when there is no current question, and
                    // tapping the selected chip clears it.
                    if (kind == QbankReportKind.ANSWER) {
                        Text("你认为正确的是", style = AppFont.caption)
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                            (1..(current?.optionList?.size ?: 0)).forEach { n ->
                                FilterChip(n.toString(), claimed == n) { claimed = if (claimed == n) null else n }
                            }
                        }
                    }
                    // The reason text has the same 500-character cap as the note.
                    OutlinedTextField(body, { body = it.take(500) }, minLines = 2, placeholder = { Text("说一句为什么") })
                    // problem holds the message from the latest validateReport call and stays
                    // hidden while it is null.
                    problem?.let { Text(it, color = AppColors.error, style = AppFont.caption) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    problem = viewModel.validateReport(kind, claimed, body)
                    if (problem == null) {
                        // Submission starts only when validation returns null. It runs in the
                        // screen's coroutine scope, and the dialog closes only when report
                        // succeeds; after a failure it stays open with its input kept.
                        scope.launch { reportAndNotify(viewModel, kind, claimed, body) { ok -> if (ok) reportOpen = false } }
                    }
                }) { Text("提交") }
            },
            dismissButton = { TextButton(onClick = { reportOpen = false }) { Text("取消") } },
        )
    }

    // Drawn last so it sits above the other content; consumeToast is handed over so the view model
    // can clear the toast once it has been shown.
    ExamToast(ui.toast, viewModel::consumeToast)
}

// ── from QbankAnswerSheetItem.kt ──
/*
 * Draws one answer-sheet cell in a lazy grid. The question's sheet state picks a background and
 * text colour pair, and the cell shows the question's number. A tap passes the cell's index back
 * through onPick. The cell at the practice state's current index also gets a primary-coloured
 * border.
 */
/** One numbered cell of the answer sheet, coloured by its answer state; the current question gets a border. */
@Composable
private fun LazyGridItemScope.QbankAnswerSheetItem(
    items: List<QbankQuestion>,
    index: Int,
    ui: QbankPracticeUi,
    onPick: (Int) -> Unit,
) {
    // The index comes from the grid, whose count is items.size, so it lies within the list.
    val q = items[index]
    // The when is an expression, so it must cover every SheetCell value; a new state needs its own
    // colour pair here.
    val (bg, fg) = when (ui.sheetCell(q)) {
        SheetCell.TODO -> AppColors.bgInset to AppColors.textSecondary
        SheetCell.RIGHT -> AppColors.rateGoodBg to AppColors.rateGood
        SheetCell.LUCKY -> AppColors.rateHardBg to AppColors.rateHard
        SheetCell.WRONG -> AppColors.rateAgainBg to AppColors.rateAgain
        SheetCell.ANSWERED -> AppColors.primaryLight to AppColors.primaryText
    }
    // Every cell gets a border. Cells other than the current one get zero width and a transparent
    // colour, so all cells share one modifier chain.
    Box(
        modifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(AppRadius.xs))
            .background(bg)
            .border(
                if (index == ui.index) 1.5.dp else 0.dp,
                if (index == ui.index) AppColors.primary else Color.Transparent,
                RoundedCornerShape(AppRadius.xs),
            )
            .clickable { onPick(index) },
        contentAlignment = Alignment.Center,
    ) {
        // Numbers count from one, so index 0 shows as 1.
        Text(
            (index + 1).toString(),
            color = fg,
            fontSize = 14.sp,
        )
    }
}

// ── from QbankAnswerSheetKey.kt ──
/*
 * Turns a key function that takes an index and its question into the index-only key lookup a lazy
 * grid uses.
 */
/** Resolves the grid key for an index through the caller's key function. */
private class QbankAnswerSheetKey(
    private val key: (Int, QbankQuestion) -> Any,
    private val items: List<QbankQuestion>,
) : (Int) -> Any {
    /**
     * Reads items by index directly, so an index outside the list throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

// ── from QbankAnswerSheetContentType.kt ──
/*
 * Gives every grid index a null content type, so all cells share one type.
 */
private class QbankAnswerSheetContentType(
    private val items: List<QbankQuestion>,
) : (Int) -> Any? {
    /**
     * Every index gets the same null content type, so the grid can reuse any cell's composition
     * for any other cell.
     */
    override fun invoke(index: Int): Any? {
        // The looked-up question is thrown away; the lookup only makes an out-of-range index
        // throw, as the key and span lookups do.
        items[index]
        return null
    }
}

// ── from QbankAnswerSheetSpan.kt ──
/*
 * Wraps a span function that needs the question into the two-argument form of a lazy grid's span
 * callback.
 */
private class QbankAnswerSheetSpan(
    private val span: LazyGridItemSpanScope.(Int, QbankQuestion) -> GridItemSpan,
    private val items: List<QbankQuestion>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs span with the scope as receiver and looks up the question at that index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}

// ── from FlushStudyTimeOnDispose.kt ──
/*
 * Returned from a disposable effect, so Compose calls the view model's flushStudyTime when it
 * disposes that effect.
 */
/** Flushes the accumulated study time when the screen leaves composition. */
private class FlushStudyTimeOnDispose(
    private val viewModel: QbankPracticeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.flushStudyTime()
    }
}

// ── from QbankReportAndNotify.kt ──
/*
 * Waits for the view model's report to finish, then passes its success flag to done.
 */
private suspend fun reportAndNotify(
    viewModel: QbankPracticeViewModel,
    kind: QbankReportKind,
    qid: Int?,
    body: String,
    done: (Boolean) -> Unit,
) {
    // done runs in the same coroutine after report returns; if report throws, done is never called
    // and the dialog stays open.
    val ok = viewModel.report(kind, qid, body)
    done(ok)
}
