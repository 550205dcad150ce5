/*
 * Renders the home page of one question bank. QbankBankScreen builds a view model for the given
 * bank slug, starts a load and wraps qbankBankContent in a scaffold with a back button.
 * qbankBankContent shows either a loading, empty or denied state, or a scrolling column with the
 * summary card, JLPT estimate, quota, due rows, priority list, action tiles, paper list and
 * shortcut cells. Every destination goes through QbankNav, mostly as a QbankEntry passed to
 * openPractice. The only state this code changes is viewModel.pickingMock: a long press on the
 * mock tile sets it, and choosing a paper while it is set clears it.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.data.exam.QbankMode
import com.pelrefen.japanese.data.exam.QbankOverview
import com.pelrefen.japanese.domain.model.JLPTScoreEstimate
import com.pelrefen.japanese.platform.AppToast
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QbankBankScreen(bank: String, title: String, nav: QbankNav) {
    // The factory is remembered per bank slug so it constructs QbankBankViewModel with that slug;
    // viewModel() only uses the factory when the owner's store holds no instance of this class
    // yet.
    val factory = remember(bank) { viewModelFactory { initializer { QbankBankViewModel(bank) } } }
    val viewModel: QbankBankViewModel = viewModel(factory = factory)
    val uiState = viewModel.uiState
    // Runs load on first composition and again whenever the bank slug changes; the retry button in
    // the state view calls the same load.
    LaunchedEffect(bank) { viewModel.load() }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        uiState.overview?.bankName ?: title,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = AppFont.bodyMedium,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = nav.onBack) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        qbankBankContent(viewModel, uiState, bank, nav, padding)
    }
}

@Composable
private fun qbankBankContent(
    viewModel: QbankBankViewModel,
    uiState: QbankBankUi,
    bank: String,
    nav: QbankNav,
    padding: PaddingValues,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        val ov = uiState.overview
        // Both conditions must hold before the page renders: a loaded overview and a ready state.
        // Otherwise the state view handles loading, empty and denied cases, and return@Box stops
        // the rest of the Box content from composing.
        if (ov == null || !uiState.state.isReady) {
            ExamStateView(
                state = uiState.state,
                emptyMessage = "登录后开始刷题",
                deniedMessage = "题库暂未开放",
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
            ExamHeroCard { qbankHeroContent(ov, this) }
            // The overview's bank slug takes precedence when the JLPT level is worked out, but the
            // navigation calls below still pass the bank parameter.
            val resolvedBank = ov.bank ?: bank

            // JLPT 预估分
            val jlptLevel = JLPTScoreEstimate.levelFromBankSlug(resolvedBank)
            val mine = ov.mine
            // Missing mastery or accuracy count as 0.0, and there is no estimate at all without
            // the user's own stats.
            val est = if (mine != null) JLPTScoreEstimate.estimate(
                jlptLevel,
                mine.mastery ?: 0.0, mine.accuracy ?: 0.0, mine.doneCount,
            ) else null
            if (est != null) {
                val nickname = AppContainer.instance.authService.displayName
                JlptScoreCard(est, nickname)
            } else if (jlptLevel != null && mine != null) {
                Text(
                    "再做 ${maxOf(0, 20 - mine.doneCount)} 题解锁 JLPT 预估分",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The quota card appears only when the overview carries a quota.
            ov.quota?.let { q -> QbankQuotaCard(q) }
            // A null dueCount counts as 0, so the due block is hidden unless at least one question
            // is due.
            if ((ov.dueCount ?: 0) > 0) ExamRowsCard { qbankRowsContent(ov, nav, bank, this) }

            // The priority section needs at least one question; with none it is not shown here.
            if (uiState.priority.size > 0) {
                // priorityTitle is a pair that is split into the section label and its subtitle.
                val (lbl, sub) = uiState.priorityTitle
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    ExamSectionTitle(lbl, sub)
                    ExamRowsCard { qbankPriorityRowsContent(uiState, nav, bank, ov, this) }
                }
            }

            // 操作入口
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                // The random tile passes no long-click handler, so only a tap does anything.
                ActionTile(
                    Modifier.weight(1f), Icons.Filled.Shuffle, "随机练习", "10 题一组",
                    onClick = { nav.openPractice(QbankEntry.Questions(bank, QbankMode.RANDOM, size = 10)) },
                )
                // 点击随机抽一套整卷模拟；长按进入挑选模式，从下方列表选一套开始
                val picking = uiState.pickingMock
                // A tap starts a MOCK run of size 200 with no start index. A long press sets
                // pickingMock, which highlights this tile, changes its subtitle and makes the
                // paper list below start mocks instead of opening papers.
                ActionTile(
                    Modifier.weight(1f), Icons.Filled.Timer, "实战模拟",
                    subtitle = if (picking) "点下面某${ov.group}开始" else "随机抽一${ov.group} · 长按可指定",
                    highlighted = picking,
                    onLongClick = { viewModel.pickingMock = true; AppToast.show("挑一${ov.group}开始模拟") },
                    onClick = { nav.openPractice(QbankEntry.Questions(bank, QbankMode.MOCK, size = 200)) },
                )
            }

            // The section title and subtitle switch with pickingMock, so the user can see what
            // tapping a paper will do.
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                val picking = uiState.pickingMock
                ExamSectionTitle(
                    title = if (picking) "挑一${ov.group}来模拟" else "按${ov.group}练",
                    subtitle = if (picking) "整套计时 · 中途不看答案" else "${ov.papersCount ?: 0} 个${ov.group}",
                )
                ExamRowsCard { qbankMockRowsContent(viewModel, uiState, nav, bank, ov, this) }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // Wrong answers and the due queue are scoped to this bank with 30 questions each,
                // while favorites are opened without a bank or size.
                ExamEntryCell(Icons.Filled.Cancel, "错题本", AppColors.rateAgain, onClick = {
                    nav.openPractice(QbankEntry.ListKind(QbankListKind.WRONG, bank, size = 30))
                })
                ExamEntryCell(Icons.Filled.Star, "我的收藏", AppColors.warning, onClick = {
                    nav.openPractice(QbankEntry.ListKind(QbankListKind.FAVORITES))
                })
                ExamEntryCell(Icons.Filled.NoteAlt, "我的笔记", AppColors.rateEasy, onClick = { nav.openNotes() })
                ExamEntryCell(Icons.Filled.Autorenew, "复习队列", AppColors.rateGood, onClick = {
                    nav.openPractice(QbankEntry.ListKind(QbankListKind.DUE, bank, size = 30))
                })
            }

            // The spacer leaves extra room below the last row at the end of the scroll.
            Spacer(Modifier.height(AppSpacing.xl))
        }
    }
}

/**
 * Draws a square-ish tile with an icon, a title and a subtitle. When highlighted is true, both the
 * border ring and the subtitle turn teal. The handlers go to qbCombinedClick, which receives a
 * null onLongClick when the caller gives none.
 */
@Composable
private fun ActionTile(
    modifier: Modifier,
    icon: ImageVector,
    title: String,
    subtitle: String,
    highlighted: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val shape = qbShape(RadiusXl)
    val ring = if (highlighted) QbankTeal else BgStroke
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier
            .clip(shape)
            .background(BgCard)
            .qbBorder(ring, shape)
            .qbCombinedClick(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 20.dp),
    ) {
        Icon(icon, null, tint = UITextPri, modifier = Modifier.size(26.dp))
        Text(title, style = AppFont.bodyMediumBold, color = UITextPri)
        Text(
            subtitle,
            style = AppFont.captionMono,
            color = if (highlighted) QbankTeal else UITextSec,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Lists the due queue, wrong answers and favorites as rows with dividers between them. Each row
 * opens the same QbankEntry as the matching shortcut cell at the bottom of the page. The caller
 * shows this block only when dueCount is above zero.
 */
@Composable
private fun qbankRowsContent(
    ov: QbankOverview,
    nav: QbankNav,
    bank: String,
    scope: ColumnScope,
) {
    with(scope) {
        ExamActionRow(
            icon = Icons.Filled.Autorenew,
            title = "复习队列",
            subtitle = "${ov.dueCount ?: 0} 题到期，含轻量提示与逐题复习评分",
            accent = QbankTeal,
            onClick = { nav.openPractice(QbankEntry.ListKind(QbankListKind.DUE, bank, size = 30)) },
        )
        ExamDividerRow()
        ExamActionRow(
            icon = Icons.Filled.Cancel,
            title = "错题本",
            subtitle = "你过往答错的题目",
            accent = QbankTeal,
            onClick = { nav.openPractice(QbankEntry.ListKind(QbankListKind.WRONG, bank, size = 30)) },
        )
        ExamDividerRow()
        ExamActionRow(
            icon = Icons.Filled.Star,
            title = "我的收藏",
            subtitle = "收藏的题目",
            accent = QbankTeal,
            onClick = { nav.openPractice(QbankEntry.ListKind(QbankListKind.FAVORITES)) },
        )
    }
}

/**
 * Fills the summary card with the bank name and paper count. A progress bar appears only when
 * progress is present: null coverage draws as 0, and the counter reads as doneCount over
 * bankTotal, for example 45/300.
 */
@Composable
private fun qbankHeroContent(ov: QbankOverview, scope: ColumnScope) {
    with(scope) {
        Text(ov.bankName, style = AppFont.titleMedium, color = UITextPri)
        Text("${ov.papersCount ?: 0} 个${ov.group}", style = AppFont.captionMono, color = UITextSec)
        val prog = ov.progress
        if (prog != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                ExamLinearBar(progress = (prog.coverage ?: 0.0).toFloat(), modifier = Modifier.weight(1f))
                Text("${prog.doneCount}/${prog.bankTotal ?: 0}", style = AppFont.captionMono, color = UITextSec)
            }
        }
        Text(
            "静态题库刷题 · 一键同步",
            style = AppFont.captionMono,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.End),
        )
    }
}

/**
 * Each priority question becomes a row that opens PRIORITY mode one question at a time (size 1),
 * and every action is pinned to this row's question id. A row opens at start index i, previous
 * uses i-1, and next uses n, which is i+1.
 */
@Composable
private fun qbankPriorityRowsContent(
    uiState: QbankBankUi,
    nav: QbankNav,
    bank: String,
    ov: QbankOverview,
    scope: ColumnScope,
) {
    with(scope) {
        uiState.priority.forEachIndexed { i, q ->
            val n = i + 1
            if (i > 0) ExamDividerRow()
            PracticeQuestionRow(
                index = n,
                body = q.q,
                onClick = {
                    nav.openPractice(
                        QbankEntry.Questions(bank, QbankMode.PRIORITY, start = i, size = 1, pin = q.id),
                    )
                },
                // 首题不做 prev
                onPrevious = if (i > 0) {
                    {
                        // This only runs for i > 0, and maxOf keeps the start index from going
                        // negative.
                        val s = maxOf(0, i - 1)
                        nav.openPractice(
                            QbankEntry.Questions(bank, QbankMode.PRIORITY, start = s, size = 1, pin = q.id),
                        )
                    }
                } else null,
                // next 不超出 dueCount
                onNext = if (ov.dueCount == null || n < ov.dueCount) {
                    {
                        nav.openPractice(
                            QbankEntry.Questions(bank, QbankMode.PRIORITY, start = n, size = 1, pin = q.id),
                        )
                    }
                } else null,
            )
        }
    }
}

/**
 * Lists the bank's papers with page and question counts. In picking mode, a tap starts a timed
 * MOCK run of 200 questions from that paper's index. Otherwise the tap opens the paper by index
 * and name.
 */
@Composable
private fun qbankMockRowsContent(
    viewModel: QbankBankViewModel,
    uiState: QbankBankUi,
    nav: QbankNav,
    bank: String,
    ov: QbankOverview,
    scope: ColumnScope,
) {
    with(scope) {
        ov.papers.forEachIndexed { i, p ->
            if (i > 0) ExamDividerRow()
            QuizRowItem(
                main = p.name,
                sub = "${p.pages ?: 0} 页 · ${p.total} 题",
                selectable = uiState.pickingMock,
                onClick = {
                    if (uiState.pickingMock) {
                        // The flag is cleared before navigating so the page is back in browse mode
                        // when the user returns.
                        viewModel.pickingMock = false
                        nav.openPractice(QbankEntry.Questions(bank, QbankMode.MOCK, start = i, size = 200))
                    } else {
                        nav.openPaper(bank, i, p.name)
                    }
                },
            )
        }
    }
}
