/*
 * Builds the question bank screens: ExamScaffold gives a shared page frame, QbankHomeScreen shows
 * its view model's UI state inside it, and onResume turns a saved QbankResume into navigation to a
 * bank or a practice session.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.mutableStateOf
import com.pelrefen.japanese.data.exam.QbankPriorityItem
import kotlin.math.floor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.QbankBand
import com.pelrefen.japanese.data.exam.QbankBankCard
import com.pelrefen.japanese.data.exam.QbankBanksHome
import com.pelrefen.japanese.data.exam.QbankCategory
import com.pelrefen.japanese.data.exam.QbankFinishResult
import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.data.exam.QbankMode
import com.pelrefen.japanese.data.exam.QbankOverview
import com.pelrefen.japanese.data.exam.QbankPaper
import com.pelrefen.japanese.data.exam.QbankPaperReview
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.data.exam.QbankResume
import com.pelrefen.japanese.domain.model.JLPTScoreEstimate
import com.pelrefen.japanese.platform.LocalPlatformContext
import com.pelrefen.japanese.ui.listen.FilterChip
import com.pelrefen.japanese.ui.listen.ThinProgressBar
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlin.ranges.coerceIn

@Composable
fun ExamScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The top bar is built from actions, title and onBack, and content receives the Scaffold's
    // inner padding.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { examScaffoldBar(actions, title, onBack) },
        content = content,
    )
}

/** Question bank home screen. */
@Composable
fun QbankHomeScreen(
    nav: QbankNav,
    viewModel: QbankHomeViewModel = viewModel(initializer = {
        QbankHomeViewModel()
    }),
) {
    val ui = viewModel.ui.collectAsState()
    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    ExamScaffold(
        title = "真题题库",
        onBack = nav.back,
    ) { pad ->
        QbankHomeContent(viewModel, ui, nav, pad)
    }
}

private fun onResume(resume: QbankResume, nav: QbankNav) {
    val paper = resume.paperId
    // A null paperId reopens only the bank, falling back to "n1" and an empty name when these are
    // missing.
    if (paper == null) {
        // No paper: re-open the bank.
        nav.openBank(resume.bank ?: "n1", resume.bankName ?: "")
    } else {
        nav.openPractice(
            QbankEntry.Questions(
                bank = resume.bank,
                mode = if (resume.isMock) QbankMode.MOCK else QbankMode.EXAM,
                paperId = paper,
                limit = maxOf(resume.total ?: 0, 50),
            ),
        )
    }
}

// ── from QbankScreensKt.kt ──
/*
 * Renders the question-bank home screen from a QbankHomeUi state and sends every tap to a QbankNav
 * destination; it also supplies a CreationExtras factory lambda for the bank screen's view model.
 * The home content reads ui.value while composing. It shows the overview cards only when home data
 * is present and the state is ready, and otherwise hands off to ExamStateView, whose retry calls
 * viewModel.load(). Taps flow one way, into nav calls, and nothing here writes to the UI state.
 */
// Scaffold content of the home screen: the bank overview once it is loaded, otherwise the load state.
@Composable
private fun QbankHomeContent(
    viewModel: QbankHomeViewModel,
    ui: State<QbankHomeUi>,
    nav: QbankNav,
    padding: PaddingValues,
) {
    // The scaffold padding is applied to the outer Box, so both the overview branch and the
    // state-view branch stay inside the scaffold insets.
    Box(Modifier.fillMaxSize().padding(padding)) {
        val home = ui.value.home
        // Both checks must pass: home data that exists while the state is not ready still falls
        // through to the state view.
        if (home != null && ui.value.state.isReady()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
            ) {
                ExamHeroCard {
                    QbankHeroContent(home, ui)
                }
                // A null due count counts as zero, so with a null count and no resume the whole
                // row card is left out.
                val due = home.dueCount ?: 0
                val resume = home.resume
                if (due > 0 || resume != null) {
                    ExamRowsCard {
                        QbankActionRows(due, nav, resume)
                    }
                }
                // With a null quota no quota card is drawn and no empty space is left for it.
                home.quota?.let {
                    QbankQuotaCard(it)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // The wrong-answer and review-queue cells both go through openReviewBanks and
                    // differ only in their ReviewBanksKind, while favorites opens practice
                    // directly with a list-kind entry.
                    ExamEntryCell(Icons.Filled.Cancel, "错题本", AppColors.rateAgain) {
                        nav.openReviewBanks(ReviewBanksKind.WRONG)
                    }
                    ExamEntryCell(Icons.Filled.Star, "我的收藏", AppColors.warning) {
                        nav.openPractice(QbankEntry.ListKind(QbankListKind.FAVORITES))
                    }
                    ExamEntryCell(Icons.Filled.NoteAlt, "我的笔记", AppColors.rateEasy) {
                        nav.openNotes()
                    }
                    ExamEntryCell(Icons.Filled.Autorenew, "复习队列", AppColors.rateGood) {
                        nav.openReviewBanks(ReviewBanksKind.DUE)
                    }
                }
                (home.categories ?: emptyList()).forEach { category ->
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        // The weighted Spacer takes the leftover width, which keeps the title at
                        // the start of the row and pushes the count text to the end.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A null category label shows an empty title instead of hiding the
                            // section.
                            ExamSectionTitle(category.label ?: "")
                            Spacer(Modifier.weight(1f))
                            // A null bank list is treated as empty, so the header reads "0 个" and
                            // the card below it still appears.
                            val banks = category.banks ?: emptyList()
                            Text(
                                "${banks.size} 个",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = AppFont.caption,
                            )
                        }
                        ExamRowsCard {
                            QbankBankRows(category, nav)
                        }
                    }
                }
                // This Spacer adds extra room below the last category when the column is scrolled
                // to the end.
                Spacer(Modifier.height(AppSpacing.xl))
            }
        } else {
            // If the state is not ready, these strings are passed in order to ExamStateView, and
            // its trailing lambda reloads through viewModel.load().
            ExamStateView(
                ui.value.state,
                "登录后开始刷题",
                "做题记录、掌握度和错题都会记在你的账号里",
                "题库暂未开放",
            ) { viewModel.load() }
        }
    }
}

// Builds the bank screen's view model from its bank id and name.
private fun qbankBankViewModelInitializer(
    bank: String,
    name: String,
): CreationExtras.() -> QbankBankViewModel = { QbankBankViewModel(bank, name) }

// ── from QbankScreens.2.kt ──
/*
 * Renders one question-bank list row for the exam screens, turning a QbankBankCard's nullable
 * total, subtitle, progress and done fields into a title line, an optional caption, a progress bar
 * and a status line, with taps anywhere on the row forwarded to the caller's onClick.
 */
// One clickable question-bank card: title, question count, optional subtitle,
// progress bar and status line.
@Composable
private fun BankRow(bank: QbankBankCard, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding lies inside the tap target and taps
    // on that spacing still fire onClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bank.displayName, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
            // The weighted spacer takes all leftover width, pushing the count and chevron to the
            // right edge whatever the title length.
            Spacer(Modifier.weight(1f))
            // A null total shows as "0 题" rather than hiding the count.
            Text(
                (bank.total ?: 0).toString() + " 题",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The chevron has no content description because the whole row is the click target.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = AppColors.textPlaceholder
            )
        }
        // Null and empty subtitles both skip the Text, so spacedBy adds no extra 6.dp gap.
        bank.subtitle?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // progress is a percentage; the bar takes a 0..1 fraction
        ThinProgressBar(((bank.progress ?: 0.0) / 100).coerceIn(0.0, 1.0))
        // The status depends on done, not progress: with done null or 0 it shows "还没开始" even if
        // progress is nonzero, while done = 3 shows the mastery line ending in "已做 3".
        Text(
            if ((bank.done ?: 0) > 0) "掌握 ${bank.progressPct}% · 已做 ${bank.done}" else "还没开始",
            fontSize = 11.sp,
            color = AppColors.textPlaceholder
        )
    }
}

// ── from QbankScreens.3.kt ──
/*
 * Shows one question bank screen: a per-bank view model supplies a state flow, collected here,
 * that drives the scaffold title and body, and loading starts when the screen enters composition.
 */
// The view model is keyed per bank so that each bank keeps its own instance.
@Composable
fun QbankBankScreen(
    bank: String,
    name: String,
    nav: QbankNav,
    viewModel: QbankBankViewModel = viewModel(key = "bank-$bank", initializer = qbankBankViewModelInitializer(bank, name)),
) {
    val ui = viewModel.ui.collectAsState()
    val ctx = LocalPlatformContext.current
    // Keyed on Unit, load runs once per entry into composition, not on every recomposition caused
    // by state updates.
    LaunchedEffect(Unit) { viewModel.load() }
    ExamScaffold(ui.value.title, nav.back) { padding ->
        bankContent(viewModel, ui, bank, nav, padding)
    }
}

// ── from QbankScreens.4.kt ──
/*
 * Renders one rounded, tappable tile in which a single highlighted flag switches the background
 * between examGradient and the theme surface, and switches every content colour to match so the
 * icon and text stay readable on either background.
 */
// A clickable, clipped tile with an icon, a title and a subtitle,
// whose colours and background change when it is highlighted.
@Composable
private fun ActionTile(
    modifier: Modifier,
    icon: ImageVector, title: String, subtitle: String,
    highlighted: Boolean,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // Clipping first keeps the later background and the click ripple inside the rounded corners;
    // if it moved after them, both would paint square edges.
    val clipped = modifier.clip(RoundedCornerShape(AppRadius.md))
    // Padding comes after combinedClickable, so the padded margin still takes clicks and sits on
    // the background. A null onLongClick means long presses do nothing special.
    Column(
        modifier = clipped
            .then(
                if (highlighted) Modifier.background(examGradient)
                else Modifier.background(MaterialTheme.colorScheme.surface)
            )
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The null contentDescription leaves the icon decorative, so screen readers announce only
        // the title and subtitle.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (highlighted) Color.White else AppColors.primary,
            modifier = Modifier.size(20.dp)
        )
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (highlighted) Color.White else MaterialTheme.colorScheme.onSurface
        )
        // The subtitle is capped at two lines. When highlighted, its white is dimmed to 0.85 alpha
        // so it ranks below the full-white title.
        Text(
            text = subtitle,
            fontSize = 11.sp,
            color = if (highlighted) Color.White.copy(alpha = 0.85f)
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2
        )
    }
}

// ── from QbankScreens.8.kt ──
/*
 * Builds the sections of the question-bank entry screen as private column composables: a hero with
 * the exam countdown and optional personal stats, one category's bank list, and rows for due
 * review and resuming. Data comes in as parameters and every tap goes to a QbankNav. Each section
 * shows or hides only on nulls and counts.
 */
// Rows of one category card: every bank, with a divider between neighbours.
@Composable
private fun ColumnScope.QbankBankRows(category: QbankCategory, nav: QbankNav) {
    // A null bank list renders nothing instead of failing.
    val banks = category.banks ?: emptyList()
    banks.forEachIndexed { index, bank ->
        BankRow(bank, { nav.openBank(bank.slug, bank.displayName) })
        // A divider follows only a row that has a successor, so three banks give two dividers
        // (after index 0 and 1) and a single bank gives none.
        if (index < (category.banks ?: emptyList()).size - 1) {
            HorizontalDivider()
        }
    }
}

// 入口页 hero：剩余天数 + 考试标签，有做题数据时再显示掌握度 / 已做题 / 正确率。
@Composable
private fun ColumnScope.QbankHeroContent(home: QbankBanksHome, uiState: State<QbankHomeUi>) {
    Row(verticalAlignment = Alignment.Bottom) {
        // Reading uiState.value inside the composable subscribes it to that State, so a new day
        // count or exam label recomposes the hero.
        Text(
            uiState.value.daysLeft.toString(),
            color = Color.White,
            fontSize = 44.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "天",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color.White.copy(alpha = 0.85f),
            style = AppFont.body
        )
    }
    Text(
        "距 ${uiState.value.examLabel} JLPT 考试",
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 13.sp
    )
    // Stats appear only when the home payload has a mine record; without it the hero shows just
    // the countdown.
    home.mine?.let { mine ->
        ExamStatTriple(
            listOf(
                "${mine.masteryPct}%" to "掌握度",
                mine.doneCount.toString() to "已做题",
                "${mine.accuracyPct}%" to "正确率"
            )
        )
        // 正确率高于掌握度时，说明差额来自蒙对 / 犹豫对的题
        if (mine.doneCount > 0 && mine.accuracyAboveMastery) {
            // The doneCount check keeps this hint hidden until at least one question is done, even
            // if the flag is already set.
            Text(
                "正确率里有 ${mine.luckyCount} 题是蒙对或犹豫对的，没算进掌握度",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// 操作行：今日待复习（有到期题时）与上次继续（有记录时），两者都在时中间加分隔线。
@Composable
private fun ColumnScope.QbankActionRows(due: Int, nav: QbankNav, resume: QbankResume?) {
    if (due > 0) {
        ExamActionRow(
            Icons.Filled.Update,
            "今天有 $due 题该复习了",
            "按遗忘曲线排回来的 · 分题库",
            tint = AppColors.warning,
            onClick = { nav.openReviewBanks(ReviewBanksKind.DUE) }
        )
    }
    // The divider is drawn only when both rows render, so a single row never gets a stray line.
    if (due > 0 && resume != null) {
        HorizontalDivider()
    }
    if (resume != null) {
        ExamActionRow(
            Icons.Filled.Redo,
            resume.title,
            resume.subtitle,
            onClick = { onResume(resume, nav) }
        )
    }
}

// ── from QbankScreens.10.kt ──
/*
 * Handles the start click on a question bank paper and draws the show-all toggle label. Both read
 * the shared QbankBankUi state: pickingMock chooses mock or exam mode, and showAllPapers chooses
 * the label.
 */
/** Opens a paper: as a mock test while one is being picked, otherwise as an exam. */
fun onQbankBankStartClick(
    viewModel: QbankBankViewModel,
    nav: QbankNav,
    bank: String,
    paper: QbankPaper,
    ui: State<QbankBankUi>,
) {
    // While picking, the flag is cleared before navigating.
    if (ui.value.pickingMock) {
        viewModel.setPickingMock(false)
        nav.openPractice(
            QbankEntry.Questions(
                bank = bank,
                mode = QbankMode.MOCK,
                paperId = paper.id,
                limit = (paper.total ?: 0).coerceAtLeast(50),
            )
        )
    } else {
        nav.openPractice(
            QbankEntry.Questions(
                bank = bank,
                mode = QbankMode.EXAM,
                paperId = paper.id,
                limit = (paper.total ?: 0).coerceAtLeast(50),
            )
        )
    }
}

@Composable
fun RowScope.QbankBankShowAllLabel(ov: QbankOverview, ui: State<QbankBankUi>) {
    // The paper count treats null papers as 0.
    Text(
        if (ui.value.showAllPapers) "收起" else "查看全部 ${(ov.papers ?: emptyList()).size} 个${ov.group}",
        color = AppColors.primary,
        fontSize = 13.sp,
    )
}

// ── from QbankScreens.11.kt ──
/*
 * Renders one question bank's paper list inside a Compose column, reading its display state
 * through ui.value and sending each row tap to onQbankBankStartClick with the view model, navigator,
 * bank name and paper. Every paper becomes a tappable block with a title line and a thin progress
 * bar. The title line shows a mock tag or a chevron depending on a bank-wide picking flag. When
 * more papers exist, a closing button asks the view model to toggle the full list and takes its
 * label from QbankBankShowAllLabel.
 */
// Draws the list of papers in a bank: each paper row with its title, progress counts and
// chevron or mock tag, its progress bar, and the trailing button that toggles all papers.
@Composable
private fun ColumnScope.qbankExamRows(viewModel: QbankBankViewModel, ui: State<QbankBankUi>, nav: QbankNav, bank: String, ov: QbankOverview) {
    val papers = ui.value.visiblePapers
    papers.forEachIndexed { i, paper ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .clickable { onQbankBankStartClick(viewModel, nav, bank, paper, ui) }
                .padding(vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(paper.title ?: "", style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
                // The weighted spacer pushes the counts and the trailing tag or chevron to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // Missing counts fall back to zero, so a paper with neither value shows "0/0".
                Text("${paper.done ?: 0}/${paper.total ?: 0}", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(AppSpacing.sm))
                // pickingMock is read from the bank state rather than from the paper, so every row
                // switches to the tag at the same time.
                if (ui.value.pickingMock) {
                    Text("模拟", color = AppColors.primaryText, fontSize = 11.sp,
                        modifier = Modifier.background(AppColors.primaryLight, RoundedCornerShape(AppRadius.full))
                            .padding(horizontal = 8.dp, vertical = 3.dp))
                } else {
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = AppColors.textPlaceholder)
                }
            }
            ThinProgressBar(paper.progress)
        }
        // Dividers go only between rows: with three papers, indices 0 and 1 get one and index 2
        // does not.
        if (i < ui.value.visiblePapers.size - 1) HorizontalDivider()
    }
    if (ui.value.hasMorePapers) {
        // This restores the separator left out after the last row, placing it above the button.
        HorizontalDivider()
        TextButton(onClick = { viewModel.toggleAllPapers() }, modifier = Modifier.fillMaxWidth()) {
            // `this` is the button's RowScope, which is handed on so the helper can lay out its
            // content inside the button row.
            QbankBankShowAllLabel(ov, ui)
        }
    }
}

// ── from QbankScreens.14.kt ──
/*
 * Renders the review-bank screen for one ReviewBanksKind: a view model built for that kind
 * supplies a UI state, which fills a summary card (count, subtitle, note) and a list of banks.
 * Tapping a bank hands a practice entry to the QbankNav callback, so this screen reads state and
 * never changes it itself.
 */
// ─── 复习 Bank ─────────────────────────────────────────────────────────────
@Composable
fun QbankReviewBanksScreen(kind: ReviewBanksKind, nav: QbankNav) {
    // The factory's initializer runs only when the current ViewModelStoreOwner has no stored
    // instance of this class, so later recompositions reuse the same view model and its kind.
    val viewModel: QbankReviewBanksViewModel = viewModel(
        factory = viewModelFactory { initializer { QbankReviewBanksViewModel(kind) } },
    )
    // Each new uiState emission recomposes everything below, so the card and bank list always
    // reflect the latest snapshot together.
    val ui = viewModel.ui.collectAsState()
    // The view model waits for load(); keyed on Unit it runs once when the screen enters
    // composition.
    LaunchedEffect(Unit) { viewModel.load() }

    ExamScaffold(title = ui.value.title, onBack = nav.back) { pad ->
        QbankReviewBanksScreenContent(viewModel, ui, nav, kind, pad)
    }
}

// 汇总卡：总题数 + 说明
@Composable
private fun ColumnScope.QbankReviewBanksSummary(uiState: State<QbankReviewBanksUi>) {
    val ui by uiState
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                ui.total.toString(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
            // Bottom alignment plus the 8dp bottom padding lifts the small unit label
            // off the bottom edge so it sits beside the lower part of the 40sp count.
            Text(
                "\u9898",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppFont.body,
            )
        }
        Text(
            ui.subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Text(
            ui.note,
            color = AppColors.textPlaceholder,
            textAlign = TextAlign.Center,
            style = AppFont.caption,
        )
    }
}

// ── from QbankScreens.15.kt ──
/*
 * Renders the due question banks as a list of tappable rows inside an enclosing column. Each row
 * shows a category-coloured stripe, the bank's name and meta label, and its due count. Tapping a
 * row opens practice on the page's list kind for that bank.
 */
/**
 * One clickable row per due bank, with a divider between rows.
 */
@Composable
private fun ColumnScope.QbankReviewBanksRows(uiState: State<QbankReviewBanksUi>, nav: QbankNav) {
    // Reading uiState.value during composition ties these rows to the state, so a new bank list
    // recomposes them.
    val banks = uiState.value.banks
    banks.forEachIndexed { i, b ->
        Row(
            Modifier.fillMaxWidth()
                .clickable {
                    nav.openPractice(QbankEntry.ListKind(uiState.value.listKind, b.slug, 30))
                }
                .padding(vertical = AppSpacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // category 窄色条
            Box(Modifier.width(4.dp).height(32.dp).background(categoryTone(b.category), RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(AppSpacing.md))
            // weight(1f) gives the text column all width the other children leave, which keeps the
            // count, unit and chevron at the row's right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A bank with a null name shows its slug instead.
                Text(text = b.name ?: b.slug, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
                // The caption text comes from the state object's metaLabel for this bank.
                Text(text = uiState.value.metaLabel(b), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A null due count is shown as 0.
            Text(text = (b.due ?: 0).toString(), color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(text = " 题", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = AppColors.textPlaceholder)
        }
        // The divider is drawn only between rows. With 3 banks, indices 0 and 1 get one and index
        // 2 does not, and an empty list draws nothing.
        if (i < uiState.value.banks.size - 1) HorizontalDivider()
    }
}

// ── from QbankScreens.16.kt ──
/*
 * Draws the body of a review-banks screen from the view model's UI state, choosing a layout by the
 * current load state. When ready, it shows a scrolling column with a summary card, a rows card and
 * a centred footnote. When empty, it shows a placeholder whose action navigates back. Any other
 * state goes to the shared state view. Every branch reads ui.value, so a change to that State
 * recomposes the matching branch.
 */
/**
 * ui supplies everything that is drawn, while viewModel is used only to reload from the retry
 * callback.
 */
@Composable
private fun QbankReviewBanksScreenContent(
    viewModel: QbankReviewBanksViewModel,
    ui: State<QbankReviewBanksUi>,
    nav: QbankNav,
    kind: ReviewBanksKind,
    padding: PaddingValues,
) {
    // The outer scaffold padding is applied once here, so all three branches below stay inside it.
    Box(Modifier.fillMaxSize().padding(padding)) {
        // Ready is matched by equality, but Empty is matched by type with is.
        when (val state = ui.value.state) {
            ExamLoadState.Ready -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each card lambda passes its own receiver scope as this, along with ui, to
                    // the helper composables.
                    ExamCard { QbankReviewBanksSummary(ui) }
                    // nav is passed in so that each row can trigger navigation.
                    ExamRowsCard { QbankReviewBanksRows(ui, nav) }
                    Text(
                        text = ui.value.footnote,
                        modifier = Modifier.fillMaxWidth(),
                        color = AppColors.textPlaceholder,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            is ExamLoadState.Empty -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The icon depends on kind: DUE gets the check-circle icon, and every other
                    // kind gets the auto-awesome icon.
                    ExamPlaceholder(
                        icon = if (kind == ReviewBanksKind.DUE) Icons.Filled.CheckCircle else Icons.Filled.AutoAwesome,
                        title = ui.value.emptyTitle,
                        subtitle = ui.value.emptySubtitle,
                        actionLabel = "回去刷题",
                        onAction = { nav.back() },
                    )
                }
            }
            // Every other state goes to the shared state view, which retries by reloading.
            else -> ExamStateView(
                state,
                "登录后才有" + ui.value.title,
                closedTitle = "题库暂未开放",
                onRetry = { viewModel.load() },
            )
        }
    }
}

// ── from QbankScreens.17.kt ──
/*
 * Helpers for the question-bank notes screen that hold per-question UI state in Compose
 * MutableState: expanded question ids, the note draft text and the id being edited.
 */
private fun CreationExtras.qbankNotesViewModel(): QbankNotesViewModel = QbankNotesViewModel()

private fun toggleNoteExpanded(q: QbankQuestion, expanded: MutableState<Set<Int>>) {
    // Each toggle assigns a new set with the id added or removed, so Compose sees the change.
    expanded.value = if (expanded.value.contains(q.id))
        expanded.value - q.id
    else
        expanded.value + q.id
}

@Composable
private fun RowScope.noteToggleLabel(q: QbankQuestion, expanded: MutableState<Set<Int>>) {
    Text(
        if (expanded.value.contains(q.id)) "收起题目" else "看题目",
        color = AppColors.primary,
        fontSize = 13.sp,
    )
}

// Note drafts are capped at 500 characters.
private fun noteDraftChanged(draft: MutableState<String>, it: String) {
    // Pasting 600 characters keeps only the first 500.
    draft.value = it.take(500)
}

private fun startEditingNote(item: QbankNoteItem, q: QbankQuestion, draft: MutableState<String>, editing: MutableState<Int?>) {
    // Loads the saved note into the draft before marking this question as the one being edited.
    draft.value = item.note
    editing.value = q.id
}

// ── from QbankScreens.18.kt ──
/*
 * Renders one Qbank note entry inside a column. The caller owns the expansion, editing and draft
 * states, so one set of states serves every row. A row is expanded when its question id is in the
 * shared set. It is in edit mode when the shared editing id equals its id, so at most one row
 * edits at a time. Tapping the note copies it into the draft before switching to edit mode, and
 * saving passes the draft to the view model and leaves edit mode.
 */
// One note row of the Qbank notes screen: the labels, the expand toggle,
// the stem and options when expanded, and the note text or its editor.
@Composable
private fun ColumnScope.QbankNoteItemContent(
    q: QbankQuestion,
    item: QbankNoteItem,
    expanded: MutableState<Set<Int>>,
    editing: MutableState<Int?>,
    draft: MutableState<String>,
    viewModel: QbankNotesViewModel,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${q.sectionLabelText} · ${q.mondaiLabelText}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Spacer(Modifier.weight(1f))
        // The toggle builds a new set instead of mutating the old one, so the assignment is seen
        // as a state change. For example, {3, 7} with id 7 becomes {3}.
        TextButton(onClick = {
            expanded.value = if (q.id in expanded.value) expanded.value - q.id else expanded.value + q.id
        }) {
            Text(if (q.id in expanded.value) "收起" else "展开题目")
        }
    }
    if (q.id in expanded.value) {
        StemText(q.stemText, 15)
        // Options are numbered from one, so index 0 shows as "1.".
        q.optionList.forEachIndexed { i, opt ->
            Text(
                text = "${i + 1}. $opt",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = AppSpacing.sm))
    }
    if (editing.value == q.id) {
        OutlinedTextField(
            value = draft.value,
            onValueChange = { noteDraftChanged(draft, it) },
            placeholder = { Text("写点自己的理解、笔记…") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel only clears the editing id. The draft keeps its text until the next tap on a
            // note overwrites it.
            TextButton(onClick = { editing.value = null }) { Text("取消") }
            // After saving, the row shows item.note again, not the draft.
            TextButton(onClick = {
                viewModel.save(q.id, draft.value)
                editing.value = null
            }) { Text("保存") }
        }
    } else {
        Text(
            text = item.note,
            style = AppFont.body,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Seeding the draft first makes the editor open with this row's note instead
                    // of text left over from another row.
                    draft.value = item.note
                    editing.value = q.id
                },
        )
    }
}

// ── from QbankScreens.19.kt ──
/*
 * Wraps reads and writes of Compose state holders in plain functions; the UI value is read-only,
 * while expanded, editing and draft each have a getter and setter.
 */
// State helpers used by the notes screen to read and write its UI, expanded-set, editing-index and draft values.
private fun qbankNotesScreenUi(uiDelegate: State<QbankNotesUi>): QbankNotesUi = uiDelegate.value

/**
 * Reading value during composition makes the caller recompose when it later changes.
 */
private fun qbankNotesScreenExpanded(expandedDelegate: MutableState<Set<Int>>): Set<Int> = expandedDelegate.value

/**
 * The whole set is replaced, so changing one index means passing a new set.
 */
private fun setQbankNotesScreenExpanded(expandedDelegate: MutableState<Set<Int>>, expanded: Set<Int>) {
    expandedDelegate.value = expanded
}

private fun qbankNotesScreenEditing(editingDelegate: MutableState<Int?>): Int? = editingDelegate.value

/**
 * Null is stored as given.
 */
private fun setQbankNotesScreenEditing(editingDelegate: MutableState<Int?>, editing: Int?) {
    editingDelegate.value = editing
}

private fun qbankNotesScreenDraft(draftDelegate: MutableState<String>): String = draftDelegate.value

private fun setQbankNotesScreenDraft(draftDelegate: MutableState<String>, draft: String) {
    draftDelegate.value = draft
}

// ── from QbankScreens.20.kt ──
/*
 * Renders the body of the notes screen inside a box padded by the caller's content padding, and
 * picks one of three views from the load state: a scrolling list of note cards, an empty
 * placeholder, or a generic state view. The expanded, editing and draft holders come from the
 * caller, and each is one holder shared by every card in the list. Retrying reloads through the
 * view model, and the placeholder's action goes back through nav.
 */
// Body of the qbank notes screen: the padded container that shows the notes list,
// the empty placeholder, or the load-state view, depending on the screen state.
@Composable
private fun QbankNotesContent(
    viewModel: QbankNotesViewModel,
    uiState: State<QbankNotesUi>,
    expanded: MutableState<Set<Int>>,
    editing: MutableState<Int?>,
    draft: MutableState<String>,
    nav: QbankNav,
    contentPadding: PaddingValues,
) {
    // Reading through the delegate subscribes this composable to uiState, so any change to the
    // screen state recomposes it.
    val ui by uiState
    Box(
        Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Binding state lets the Empty branch read its message through a smart cast. Any state
        // other than Ready or Empty falls through to ExamStateView, whose retry calls
        // viewModel.load().
        when (val state = ui.state) {
            ExamLoadState.Ready -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                // The count comes from ui.items.size, so it always matches the number of cards
                // drawn below.
                Text("共 ${ui.items.size} 条。点笔记可以直接改，清空即删除。",
                    style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A plain forEach in a scrolling Column composes every card at once, so a long
                // list composes all of its items.
                ui.items.forEach { item ->
                    ExamCard { QbankNoteItemContent(item.question, item, expanded, editing, draft, viewModel) }
                }
            }
            is ExamLoadState.Empty -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder's action only calls nav.back() and does not reload.
                ExamPlaceholder(Icons.Filled.NoteAlt, "还没有笔记", state.message, "去做题", onAction = { nav.back() })
            }
            else -> ExamStateView(state, closedTitle = "题库暂未开放", onRetry = { viewModel.load() })
        }
    }
}

// ── from QbankScreens.21.kt ──
/*
 * Composable pieces of a quiz-bank result screen, each an extension on ColumnScope so it stacks
 * into the caller's column. All three read one QbankFinishResult. The hero picks its headline by
 * isMock, the rows list per-band counts plus an optional recoverable note, and the advice shows
 * the result's text unchanged. Hero text is hard-coded white, unlike the theme colors used by the
 * rows and advice, and its blank count comes from the caller rather than from the result.
 */
// --- result components --------------------------------------------------

/** 结果页分段行 —— 各段题数，外加可补回来的题数。 */
@Composable
private fun ColumnScope.QbankResultRows(rows: List<Pair<String, Int>>, result: QbankFinishResult) {
    // Dividers go only between rows: with 3 rows, i=0 and i=1 get one and the last gets none, so
    // an empty list draws nothing here.
    rows.forEachIndexed { i, (band, n) ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            QbankBandTag(band)
            // The weighted spacer pushes the count to the row's right end.
            Spacer(Modifier.weight(1f))
            Text("$n 题", color = MaterialTheme.colorScheme.onSurface, style = AppFont.body)
        }
        if (i < rows.size - 1) HorizontalDivider()
    }
    // The note shows only when the loss map has a "recoverable" entry above zero; a null map, a
    // missing key or 0 all hide it. Its divider still draws when rows is empty.
    val recoverable = result.loss?.get("recoverable")?.takeIf { it > 0 }
    if (recoverable != null) {
        HorizontalDivider()
        Text(
            "其中 $recoverable 题是可以补回来的",
            modifier = Modifier.padding(vertical = AppSpacing.sm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppFont.caption,
        )
    }
}

/**
 * 结果页 hero —— 模拟考显示正确率，其余显示掌握度。
 */
@Composable
private fun ColumnScope.QbankResultHero(result: QbankFinishResult, blank: Int) {
    // Mock exams lead with accuracy, while practice leads with mastery, which counts only answers
    // that were both sure and correct.
    if (result.isMock) {
        Text("${result.accuracyPct}%", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text("这一场的正确率", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        Text("答对 ${result.correctCount} / 做了 ${result.answeredCount} 题",
            color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    } else {
        Text("${result.masteryPct}%", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text("掌握度", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        Text("${result.solidCount} / ${result.answeredCount} 题是「确定且答对」",
            color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
    }
    // The middle stat differs by mode: mock shows the caller's blank count, practice repeats
    // accuracy. A null duration shows as 0s.
    ExamStatTriple(
        listOf(
            "${result.correctCount}/${result.answeredCount}" to "答对",
            if (result.isMock) "$blank" to "空着没答" else "${result.accuracyPct}%" to "正确率",
            "${result.durationSec ?: 0}s" to "用时",
        ),
    )
    if (result.isMock) {
        Text(
            "模拟考不问「有把握吗」，所以这一场不计入掌握度。错的和蒙的照样进了复习队列。",
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    } else {
        val accuracy = result.accuracy ?: 0.0
        val mastery = result.mastery ?: 0.0
        // Accuracy above mastery means some correct answers were not solid; for example, 8 correct
        // with 6 solid shows 2. Nulls become 0.0, so a missing mastery with any accuracy also
        // shows the note.
        if (accuracy > mastery) {
            Text(
                "有 ${result.correctCount - result.solidCount} 题是蒙对或犹豫对的。它们照样会进复习队列——蒙对不算掌握。",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 结果页 advice。 */
@Composable
private fun ColumnScope.QbankResultAdvice(result: QbankFinishResult) {
    // Advice renders as given, with no fallback for empty text.
    Text(result.advice ?: "", color = MaterialTheme.colorScheme.onSurface, lineHeight = 22.sp, style = AppFont.body)
}

// ── from QbankScreens.22.kt ──
/*
 * Builds a result-card action row that passes the finished session's id to a review callback, with
 * subtitle wording that differs for mock exams.
 */
// Answer-review row of the result card; opens the review of session sid.
@Composable
private fun ColumnScope.reviewAnswersRow(result: QbankFinishResult, onReview: (Int) -> Unit, sid: Int) {
    // The click lambda is remembered per onReview and sid, so recompositions reuse the same
    // instance until either one changes; mock results get a subtitle saying answers stayed hidden
    // for the whole session.
    ExamActionRow(
        icon = Icons.Filled.FormatListBulleted,
        title = "逐题看答案和解析",
        subtitle = if (result.isMock) "刚才整场都没显示答案，现在一次看完" else "对着解析过一遍，错的才留得住",
        onClick = remember(onReview, sid) { { onReview(sid) } },
    )
}

// ── from QbankScreens.23.kt ──
/*
 * Lays out the scrollable result page for a finished question-bank session, with every section
 * driven by one QbankFinishResult. Sections are a summary hero, a JLPT estimate for mock papers, a
 * per-band loss breakdown, advice and a review entry. Each section appears only when its data is
 * present, so missing fields drop sections rather than showing placeholders.
 */
@Composable
private fun QbankResultScreenBody(
    result: QbankFinishResult,
    jlptLevel: Int?,
    onDone: () -> Unit,
    blank: Int,
    onReview: (Int) -> Unit,
    padding: PaddingValues,
) {
    // The outer padding applies the caller's insets before scrolling, while the inner padding
    // spaces the content inside the scrolled area.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        ExamHeroCard {
            QbankResultHero(result, blank)
        }

        if (result.isMock) {
            // A null accuracy is passed as 0.0; when estimateMock returns null, no score card is
            // shown.
            JLPTScoreEstimate.estimateMock(
                jlptLevel,
                result.accuracy ?: 0.0,
                result.answeredCount,
            )?.let { estimate ->
                JlptScoreCard(estimate, AppContainer.instance.authService.displayName)
            }
        }

        // 分项失分
        val rows = QbankBand.resultOrder.mapNotNull { b ->
            val loss = result.loss?.get(b) ?: 0
            // Bands with no loss entry or a zero loss are dropped, keeping resultOrder's order;
            // losses of 3 and 0 for two bands yield only the first band's pair.
            if (loss > 0) b to loss else null
        }
        // With no losing band, the section title is omitted too.
        if (rows.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                ExamSectionTitle("失分结构", "先看丢了多少不该丢的")
                ExamRowsCard {
                    QbankResultRows(rows, result)
                }
            }
        }

        // 诊断建议
        if (!result.advice.isNullOrEmpty()) {
            ExamCard {
                QbankResultAdvice(result)
            }
        }

        // A null session id becomes 0, and only a positive id shows the review card, which
        // receives it for onReview.
        val sid = result.sessionId ?: 0
        if (sid > 0) {
            ExamRowsCard { reviewAnswersRow(result, onReview, sid) }
        }

        ExamPrimaryButton("完成", onClick = onDone)
        Spacer(Modifier.height(AppSpacing.xl))
    }
}

/**
 * The view model is built from the session id alone.
 */
private fun createPaperReviewViewModel(sessionId: Int, creationExtras: CreationExtras): QbankPaperReviewViewModel =
    QbankPaperReviewViewModel(sessionId)

// ── from QbankScreens.24.kt ──
/*
 * Composables for a question-bank paper review: a label for an expand-or-collapse-all button and a
 * score summary for the review card. The label reads a shared review UI state, and the summary
 * renders only fields of a QbankPaperReview.
 */
// Label of the expand/collapse-all button; reads the current review UI state.
@Composable
private fun RowScope.QbankPaperReviewToggleLabel(
    uiState: State<QbankPaperReviewUi>,
) {
    // The state is read here through delegation, so a change in anyCollapsed recomposes this
    // label; while any item is collapsed the button offers to expand.
    val ui by uiState
    Text(
        if (ui.anyCollapsed) "展开" else "收起",
        color = AppColors.primary,
        fontSize = 13.sp,
    )
}

// Score summary shown inside the review card: big score, accuracy and right/wrong/blank chips.
@Composable
private fun ColumnScope.QbankPaperReviewSummaryCard(
    review: QbankPaperReview,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // Missing counts render as 0, so a review with right null and total 20 shows "0 / 20".
        Text(
            "${review.right ?: 0} / ${review.total ?: 0}",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
        )
        // accuracyPct is shown exactly as the review supplies it; nothing is computed here.
        Text(
            "答对 · 正确率 ${review.accuracyPct}%",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips use the good, again and neutral colour pairs for right, wrong and blank, each
            // defaulting to 0 when null.
            StateChip("对 ${review.right ?: 0}", AppColors.rateGood, AppColors.rateGoodBg)
            StateChip("错 ${review.wrong ?: 0}", AppColors.rateAgain, AppColors.rateAgainBg)
            StateChip("空着 ${review.blank ?: 0}", AppColors.textSecondary, AppColors.bgInset)
        }
    }
}

// ── from QbankScreens.25.kt ──
/*
 * Draws the review screen for a finished question-bank paper from one snapshot of the UI state,
 * choosing a branch by load state. When the paper is ready and has review data, it shows a summary
 * card, one filter chip per filter option, a toggle-all button, the filtered questions with
 * per-question expansion, and a button that opens the wrong-question review. Every tap goes to the
 * view model, which updates the state this screen reads. A failed load shows a placeholder that
 * navigates back, and every other state goes to ExamStateView with a retry that calls load().
 */
// ═════════════════════════════════════════════════════════════════════════════
// 试卷 → 解析
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun QbankPaperReviewContent(
    viewModel: QbankPaperReviewViewModel,
    ui: State<QbankPaperReviewUi>,
    nav: QbankNav,
    padding: PaddingValues
) {
    // The scaffold padding is applied to the outer Box, so every branch below sits inside the same
    // insets.
    Box(Modifier.fillMaxSize().padding(padding)) {
        // The value is read once, so all branches draw from the same snapshot.
        val v = ui.value
        val review = v.review
        when {
            // 已加载但没有解析数据时什么也不画
            v.state == ExamLoadState.Ready -> if (review != null) Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
            ) {
                ExamCard { QbankPaperReviewSummaryCard(review) }

                // 按档筛 + 全部展开
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // There is one chip per enum entry, in declaration order, and a chip is
                    // selected only when it equals the current filter.
                    PaperReviewFilter.entries.forEach { f ->
                        FilterChip(f.label, v.filter == f) { viewModel.setFilter(f) }
                    }
                    // The weighted spacer pushes the toggle-all button to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // The label is given the State itself rather than the snapshot v, so it reads
                    // the current value on its own.
                    TextButton(onClick = { viewModel.toggleAll() }) { QbankPaperReviewToggleLabel(ui) }
                }

                // When the chosen filter matches no question, a placeholder replaces the empty
                // list.
                if (v.shown.isEmpty()) {
                    ExamPlaceholder(
                        icon = Icons.Filled.Verified,
                        title = "这一档一道都没有",
                        subtitle = "整卷都做对了，或者换个筛选看看"
                    )
                } else {
                    // A card is open only while its id is in the expanded set, and a tap toggles
                    // just that id.
                    v.shown.forEach { q ->
                        ReviewQuestionCard(
                            q = q,
                            r = review,
                            open = q.id in v.expanded,
                            onToggle = { viewModel.toggle(q.id) }
                        )
                    }
                }

                ExamSecondaryButton("把错题重做一遍", onClick = {
                    nav.openReviewBanks(ReviewBanksKind.WRONG)
                })
                // The bottom space keeps the last button off the scroll edge.
                Spacer(Modifier.height(AppSpacing.xl))
            }

            v.state is ExamLoadState.Failed -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center
            ) {
                ExamPlaceholder(
                    icon = Icons.Filled.Lock,
                    title = "这份卷子打不开了",
                    subtitle = (v.state as ExamLoadState.Failed).message,
                    actionLabel = "返回",
                    onAction = { nav.back() }
                )
            }

            else -> ExamStateView(
                state = v.state,
                closedTitle = "题库暂未开放",
                onRetry = { viewModel.load() }
            )
        }
    }
}

// ── from QbankScreens.26.kt ──
/*
 * Renders one question of a reviewed exam paper as a collapsible card. A tappable header row shows
 * the number, the section and mondai labels, a one-line stem preview while collapsed, and a chip
 * for the answer state. When open, the card adds the question's shared passage from the review,
 * the full stem, images, a listening note, the numbered options marked for the correct and chosen
 * answers, a prompt for blank answers and the explanation. The open state is held by the caller
 * and changed only through onToggle.
 */
/**
 * The card keeps no state of its own: the caller owns open and flips it in onToggle, and r is used
 * only to look up the passage that q belongs to.
 */
@Composable
private fun ReviewQuestionCard(
    q: QbankQuestion,
    r: QbankPaperReview,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val no = r.questionList.indexOfFirst { it.id == q.id } + 1
    ExamCard {
        // 题目题眼
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = no.toString(),
                modifier = Modifier.width(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text      = "${q.sectionLabelText} · ${q.mondaiLabelText}",
                    color     = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize  = 12.sp,
                )
                // 折叠时只显示一行题干预览，展开后在下方显示完整题干。
                if (!open) {
                    // The 【 and 】 brackets are stripped from the collapsed preview only, while the
                    // full stem below passes q.stemText to StemText unchanged.
                    Text(
                        text      = q.stemText.replace("【", "").replace("】", ""),
                        color     = MaterialTheme.colorScheme.onSurface,
                        fontSize  = 14.sp,
                        maxLines  = 1,
                    )
                }
            }
            // Any state other than "right" or "wrong", including "blank" or an unknown value,
            // falls into the 空 chip with neutral colours.
            val (label, c, bg) = when (q.state) {
                "right" -> Triple("对", AppColors.rateGood, AppColors.rateGoodBg)
                "wrong" -> Triple("错", AppColors.rateAgain, AppColors.rateAgainBg)
                else    -> Triple("空", AppColors.textSecondary, AppColors.bgInset)
            }
            StateChip(label, c, bg)
        }
        if (open) {
            Spacer(Modifier.height(AppSpacing.sm))
            // 题目所属的共享材料
            r.passageFor(q)?.let { p ->
                QbankPassageCard(p, true, {}, false, {})
            }
            StemText(q.stemText, 16)
            QbankImageStrip(q.imageList)
            if (q.isListening) {
                // A missing audioSeconds prints as 0 seconds rather than hiding the line.
                val s = "🎧 这是听力题 · ${q.audioSeconds ?: 0} 秒"
                Text(
                    text     = s,
                    color    = MaterialTheme.colorScheme.onSurfaceVariant,
                    style    = AppFont.caption,
                )
            }
            q.optionList.forEachIndexed { i, opt ->
                val ord = i + 1
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        text      = "$ord.",
                        color     = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize  = 14.sp,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text      = opt,
                        modifier  = Modifier.weight(1f),
                        color     = MaterialTheme.colorScheme.onSurface,
                        fontSize  = 14.sp,
                    )
                    if (ord == q.correctIndex) {
                        Text(
                            text      = "正确",
                            color     = AppColors.rateGood,
                            fontSize  = 11.sp,
                        )
                    }
                    // The 你选的 mark appears only on a wrong pick. When the chosen option is also
                    // the correct one, that row shows only 正确, so it never carries two marks.
                    if (q.chosenIndex == ord && q.correctIndex != ord) {
                        Text(
                            text      = "你选的",
                            color     = AppColors.rateAgain,
                            fontSize  = 11.sp,
                        )
                    }
                }
            }
            // This check matches "blank" exactly, but the chip treats any state other than right
            // or wrong as blank, so an unexpected state shows 空 without this prompt.
            if (q.state == "blank") {
                Text(
                    text      = "这题空着没答 —— 是不会，还是没时间轮到它？",
                    color     = MaterialTheme.colorScheme.onSurfaceVariant,
                    style     = AppFont.caption,
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = AppSpacing.sm))
            Text(
                text      = q.explanation?.ifEmpty { null } ?: "这题源站没给解析",
                color     = MaterialTheme.colorScheme.onSurface,
                fontSize  = 14.sp,
                lineHeight = 22.sp,
            )
        }
    }
}

// ── from QbankScreens.5.kt ──
// Accent colour for a question-bank category; unknown or missing categories use the placeholder colour.
private fun categoryTone(category: String?): Color = when (category) {
    "jlpt" -> AppColors.primary
    "exam" -> AppColors.warning
    "topic" -> AppColors.rateGood
    else -> AppColors.textPlaceholder
}

// ── from QbankScreens.7.kt ──
@Composable
private fun StateChip(text: String, fg: Color, bg: Color) {
    // A full radius gives a pill-shaped chip.
    Text(text, fontSize = 12.sp, color = fg, modifier = Modifier.background(bg, RoundedCornerShape(AppRadius.full)).padding(horizontal = 10.dp, vertical = 4.dp))
}

// ── bank page body (layout of QbankScreens.13.kt over the current QbankBankUi) ──
@Composable
private fun bankContent(
    viewModel: QbankBankViewModel,
    ui: State<QbankBankUi>,
    bank: String,
    nav: QbankNav,
    padding: PaddingValues,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        val uiState = ui.value
        val ov = uiState.overview
        // Both conditions must hold before the page renders: a loaded overview and a ready state.
        if (ov == null || !uiState.state.isReady()) {
            ExamStateView(
                state = uiState.state,
                loginPrompt = "登录后开始刷题",
                intro = "做题记录、掌握度和错题都会记在你的账号里",
                closedTitle = "题库暂未开放",
                onRetry = viewModel::load,
            )
            return@Box
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        ) {
            ExamHeroCard {
                Text(ov.bankName ?: uiState.title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                Text(
                    "${ov.totalQuestions ?: 0} 题 · ${ov.papersCount ?: 0} 个${ov.group}",
                    fontSize = 13.sp,
                    color = Color.White.copy(0.85f),
                )
                val m = ov.mine
                if (m != null) {
                    ExamStatTriple(
                        listOf(
                            "${m.masteryPct}%" to "掌握度",
                            m.doneCount.toString() to "已做题",
                            "${m.accuracyPct}%" to "正确率",
                        )
                    )
                    if (m.doneCount > 0 && m.accuracyAboveMastery) {
                        Text(
                            "正确率里有 ${m.luckyCount} 题是蒙对或犹豫对的，没算进掌握度",
                            fontSize = 11.sp,
                            color = Color.White.copy(0.75f),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // JLPT 预估分
            val jlptLevel = JLPTScoreEstimate.levelFromBankSlug(ov.bank ?: bank)
            val mine = ov.mine
            val est = if (mine != null) JLPTScoreEstimate.estimate(
                jlptLevel,
                mine.mastery ?: 0.0, mine.accuracy ?: 0.0, mine.doneCount,
            ) else null
            if (est != null) {
                JlptScoreCard(est, AppContainer.instance.authService.displayName)
            } else if (jlptLevel != null && mine != null) {
                Text(
                    "再做 ${maxOf(0, 20 - mine.doneCount)} 题解锁 JLPT 预估分",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            ov.quota?.let { q -> QbankQuotaCard(q) }
            val due = ov.dueCount ?: 0
            if (due > 0) {
                ExamRowsCard {
                    ExamActionRow(
                        Icons.Filled.Update,
                        "今天有 $due 题该复习了",
                        "按遗忘曲线排回来的",
                        tint = AppColors.warning,
                        onClick = { nav.openPractice(QbankEntry.ListKind(QbankListKind.DUE, bank, 30)) },
                    )
                }
            }

            // The priority section needs at least one row; with none it is not shown here.
            if (uiState.priority.isNotEmpty()) {
                val (lbl, sub) = uiState.priorityTitle
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    ExamSectionTitle(lbl, sub)
                    ExamRowsCard { qbankPriorityRows(uiState, nav, bank, ov) }
                }
            }

            // 操作入口
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                ActionTile(
                    Modifier.weight(1f), Icons.Filled.Shuffle, "随机练习", "10 题一组",
                    highlighted = false,
                    onClick = { nav.openPractice(QbankEntry.Questions(bank, QbankMode.RANDOM, limit = 10)) },
                )
                // 点击随机抽一套整卷模拟；长按进入挑选模式，从下方列表选一套开始
                val picking = uiState.pickingMock
                ActionTile(
                    Modifier.weight(1f), Icons.Filled.Timer, "实战模拟",
                    subtitle = if (picking) "点下面某${ov.group}开始" else "随机抽一${ov.group} · 长按可指定",
                    highlighted = picking,
                    onLongClick = { viewModel.setPickingMock(true) },
                    onClick = { nav.openPractice(QbankEntry.Questions(bank, QbankMode.MOCK, limit = 200)) },
                )
            }

            if (!ov.papers.isNullOrEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    val picking = uiState.pickingMock
                    ExamSectionTitle(
                        title = if (picking) "挑一${ov.group}来模拟" else "按${ov.group}练",
                        sub = if (picking) "整套计时 · 中途不看答案" else "${ov.papersCount ?: 0} 个${ov.group}",
                    )
                    ExamRowsCard { qbankExamRows(viewModel, ui, nav, bank, ov) }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                ExamEntryCell(Icons.Filled.Cancel, "错题本", AppColors.rateAgain) {
                    nav.openPractice(QbankEntry.ListKind(QbankListKind.WRONG, bank, 30))
                }
                ExamEntryCell(Icons.Filled.Star, "我的收藏", AppColors.warning) {
                    nav.openPractice(QbankEntry.ListKind(QbankListKind.FAVORITES))
                }
                ExamEntryCell(Icons.Filled.NoteAlt, "我的笔记", AppColors.rateEasy) { nav.openNotes() }
                ExamEntryCell(Icons.Filled.Autorenew, "复习队列", AppColors.rateGood) {
                    nav.openPractice(QbankEntry.ListKind(QbankListKind.DUE, bank, 30))
                }
            }
            Spacer(Modifier.height(AppSpacing.xl))
        }
    }
}

// ── from QbankScreens.9.kt: 优先练习列表，点一行进入该大题的薄弱项练习 ──
@Composable
private fun ColumnScope.qbankPriorityRows(ui: QbankBankUi, nav: QbankNav, bank: String, ov: QbankOverview) {
    ui.priority.forEachIndexed { i, item: QbankPriorityItem ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    nav.openPractice(
                        QbankEntry.Questions(bank, QbankMode.WEAK, item.section, item.mondaiNo, null, 10)
                    )
                }
                .padding(vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The rank is one-based, and only the first row uses the rateAgain color.
            Text(
                text = (i + 1).toString(),
                modifier = Modifier.width(24.dp),
                color = if (i == 0) AppColors.rateAgain else AppColors.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "${item.sectionLabel} · ${item.mondaiLabel}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = AppFont.body,
                )
                Text(
                    text = item.hint ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppFont.caption,
                )
            }
            item.lossPerExam?.let { loss ->
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        // 整数不带小数位，否则保留一位
                        text = if (loss == floor(loss)) loss.toInt().toString() else String.format("%.1f", loss),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = if (ov.priorityBasis == "mine") "题错了" else "每${ov.group}丢",
                        color = AppColors.textPlaceholder,
                        fontSize = 11.sp,
                    )
                }
            }
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = AppColors.textPlaceholder,
            )
        }
        if (i < ui.priority.size - 1) {
            HorizontalDivider()
        }
    }
}

// ── public entries of notes, result and paper review (the variants .6/.7 held the only wrappers) ──

/** 我的笔记 */
@Composable
fun QbankNotesScreen(
    nav: QbankNav,
    viewModel: QbankNotesViewModel = viewModel { qbankNotesViewModel() },
) {
    val ui = viewModel.ui.collectAsState()
    // One set of holders serves every note card: open questions, the one being edited, its draft.
    val expanded = remember { mutableStateOf(setOf<Int>()) }
    val editing = remember { mutableStateOf<Int?>(null) }
    val draft = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.load() }
    ExamScaffold(title = "我的笔记", onBack = nav.back) { padding ->
        QbankNotesContent(viewModel, ui, expanded, editing, draft, nav, padding)
    }
    ExamToast(message = ui.value.toast, onDismiss = viewModel::consumeToast)
}

/** 模拟考 / 练习结果页 */
@Composable
fun QbankResultScreen(
    result: QbankFinishResult,
    total: Int,
    onReview: (Int) -> Unit,
    onDone: () -> Unit,
    jlptLevel: Int? = null,
) {
    // 空着 = 总题数 - 已答；total 不大于 0 时按已答数计
    val blank = maxOf(0, (if (total > 0) total else result.answeredCount) - result.answeredCount)
    ExamScaffold(title = if (result.isMock) "模拟考结果" else "练习结果", onBack = onDone) { padding ->
        QbankResultScreenBody(result, jlptLevel, onDone, blank, onReview, padding)
    }
}

/** 试卷 → 逐题解析 */
@Composable
fun QbankPaperReviewScreen(
    sessionId: Int,
    nav: QbankNav,
    viewModel: QbankPaperReviewViewModel = viewModel(key = "pr-$sessionId") { createPaperReviewViewModel(sessionId, this) },
) {
    val ui = viewModel.ui.collectAsState()
    LaunchedEffect(Unit) { viewModel.load() }
    ExamScaffold("逐题回顾", nav.back) { padding ->
        QbankPaperReviewContent(viewModel, ui, nav, padding)
    }
}
