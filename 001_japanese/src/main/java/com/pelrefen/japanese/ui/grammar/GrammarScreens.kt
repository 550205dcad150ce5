/*
 * The grammar library, one grammar point's detail and the grammar study session, each in its
 * plainest form over its view model: GrammarLibraryViewModel (levels, search, list or outline,
 * practice and lesson entries), GrammarDetailViewModel (pattern, meaning, explanation, examples
 * with audio, lesson, cluster link, correction form) and GrammarStudyViewModel (lessons first,
 * then cards with choices or flip-and-rate).
 */
package com.pelrefen.japanese.ui.grammar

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.data.exam.GrammarPoint
import com.pelrefen.japanese.data.exam.GrammarRating
import com.pelrefen.japanese.data.report.ContentReportTarget
import com.pelrefen.japanese.ui.exam.ExamActionRow
import com.pelrefen.japanese.ui.exam.ExamCard
import com.pelrefen.japanese.ui.exam.ExamNavState
import com.pelrefen.japanese.ui.exam.ExamPlaceholder
import com.pelrefen.japanese.ui.exam.ExamRowsCard
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.exam.ExamStateView
import com.pelrefen.japanese.ui.exam.ExamToast
import com.pelrefen.japanese.ui.exam.OptionMark
import com.pelrefen.japanese.ui.exam.QbankOptionRow
import com.pelrefen.japanese.ui.listen.FilterChip
import com.pelrefen.japanese.ui.listen.LevelBadge
import com.pelrefen.japanese.ui.report.ContentReportSheet
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// ─── 语法库 ─────────────────────────────────────────────────────────────────

/**
 * Grammar library. [onStudy] gets the practice mode ("study" / "review") and the level, and
 * [onLessons] the level for the lesson-only session.
 */
@Composable
fun GrammarLibraryScreen(
    onBack: () -> Unit,
    onOpenDetail: (Int, String) -> Unit,
    onOpenCluster: (Long, String) -> Unit,
    onStudy: (mode: String, level: String?) -> Unit,
    onLessons: (level: String?) -> Unit,
    viewModel: GrammarLibraryViewModel = viewModel { GrammarLibraryViewModel() },
) {
    // The screen reads every value it shows from this one collected state: query, level, counts,
    // outline and items. It recomposes whenever the view model publishes a new state.
    val ui by viewModel.ui.collectAsState()
    // Keyed on Unit, so the three loads run once when the screen enters composition and not on
    // recomposition. They run in this order: the list, then the lesson counts, then the due count,
    // which is called with true.
    LaunchedEffect(Unit) {
        viewModel.load()
        viewModel.refreshLessonCounts()
        viewModel.loadDueCount(true)
    }
    // The grouped flag lives in this composable, not in the view model. The choice between outline
    // and flat list therefore resets when the screen leaves composition. It starts true, so the
    // outline shows first whenever grouping is available.
    var grouped by remember { mutableStateOf(true) }
    // Holds the codes of the outline groups the user has opened. It starts empty, so every group
    // starts collapsed, and like the grouped flag it is lost when the screen leaves composition.
    var expanded by remember { mutableStateOf(setOf<String>()) }

    ExamScaffold("语法库", onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The header column holds the search field, level chips, practice entries and view
            // toggle. It sits outside the lazy lists below, so it stays put while the list
            // scrolls.
            Column(
                Modifier.padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                // The field shows ui.query and sends each edit to setQuery. The clear icon appears
                // only while the query is non-empty; otherwise trailingIcon is null, so no empty
                // slot is reserved.
                OutlinedTextField(
                    value = ui.query,
                    onValueChange = viewModel::setQuery,
                    placeholder = { Text("搜语法：〜ながら、につれて…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = if (ui.query.isNotEmpty()) {
                        { IconButton(onClick = viewModel::clearSearch) { GrammarScreenSingletons.lambda1421775308() } }
                    } else null,
                )
                // The chip row scrolls sideways to fit any number of levels. "全部" is on only when
                // activeLevel is null, and each level chip only when activeLevel equals that
                // level. With activeLevel null or one of GrammarLevel.all, exactly one chip is on.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
                    FilterChip("全部", ui.activeLevel == null) { viewModel.select(null) }
                    GrammarLevel.all.forEach { lv -> FilterChip(lv, ui.activeLevel == lv) { viewModel.select(lv) } }
                }
                ExamRowsCard {
                    // The title depends on dueCount: 3 due points read "今日复习 · 3 个到期", and 0 falls
                    // back to "语法练习". Either way the click passes practiceMode and the active
                    // level to onStudy, so the mode from the view model decides what kind of
                    // session starts, not the title.
                    ExamActionRow(
                        Icons.Filled.Update,
                        if (ui.dueCount > 0) "今日复习 · ${ui.dueCount} 个到期" else "语法练习",
                        ui.practiceSubtitle,
                        onClick = { onStudy(ui.practiceMode, ui.activeLevel) },
                    )
                    // The lesson entry appears only when offersLessons is true. Its subtitle
                    // counts unlearned over total, e.g. "还有 4 / 12 课没学". It passes the active
                    // level, which is null when "全部" is selected.
                    if (ui.offersLessons) {
                        ExamActionRow(
                            Icons.Filled.School,
                            "语法课",
                            "还有 ${ui.lessonUnlearned} / ${ui.lessonTotal} 课没学",
                            onClick = { onLessons(ui.activeLevel) },
                        )
                    }
                }
                // The toggle shows only when grouping is available and no search is running. Those
                // same two conditions, together with grouped, pick the body below. During a search
                // the flat list is drawn even if grouped is still true.
                if (ui.groupingAvailable && !ui.isSearchMode) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The caption names the current view and the button names the other one.
                        // With grouped true, the caption reads 按功能分组 and the button offers 看列表.
                        Text(if (grouped) "按功能分组" else "按列表", style = AppFont.caption, modifier = Modifier.weight(1f))
                        TextButton(onClick = { grouped = !grouped }) { Text(if (grouped) "看列表" else "看分组") }
                    }
                }
            }
            // Three bodies are tried in order: the outline, then a state view when ui.state is not
            // ready, then the flat list. The outline branch comes first, so it is drawn from
            // ui.outline without checking ui.state.
            if (ui.groupingAvailable && grouped && !ui.isSearchMode) {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                ) {
                    // onToggle removes the code if present and adds it otherwise. It assigns a new
                    // set each time, which is what marks the state changed and makes the outline
                    // recompose with the group opened or closed.
                    grammarOutlineItems(
                        ui.outline, expanded,
                        onToggle = { code -> expanded = if (code in expanded) expanded - code else expanded + code },
                        onOpenDetail = onOpenDetail,
                        onOpenCluster = onOpenCluster,
                    )
                }
            } else if (!ui.state.isReady()) {
                // Covers every non-ready state of the flat list. Retry calls the same load that
                // the launched effect runs on entry.
                ExamStateView(ui.state, loginPrompt = "登录后查看语法库", closedTitle = "语法库暂未开放", onRetry = viewModel::load)
            } else {
                // Read once into a local, so the count, the keys and the item content below all
                // index the same list instance.
                val items = ui.items
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
                ) {
                    // Keys are built from each point's id, so a row keeps its identity when
                    // filtering or reordering moves it. Lazy lists require these keys to be
                    // unique. Each row gets its index, the point, the whole state, the view model
                    // and the detail callback.
                    items(
                        count = items.size,
                        key = IndexedItemKey({ _, p -> p.id }, items),
                        contentType = IndexedItemContentType(items),
                    ) { index -> GrammarPointItem(index, items[index], ui, viewModel, onOpenDetail) }
                }
            }
        }
    }
}

/** One grammar point of the library list: pattern, meaning and level. */
@Composable
fun GrammarPointRow(item: GrammarPoint, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the vertical padding is part of the tap
    // area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // The text column takes the leftover width with weight 1f. The badge and chevron keep
        // their natural size, and the text is what gets squeezed.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.getPatternText(), fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
            val meaning = item.getMeaningText()
            if (meaning.isNotEmpty()) {
                // The meaning is skipped when empty and capped at one line when present, so a long
                // meaning cannot make one row taller than the others.
                Text(meaning, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
        val level = item.getLevelText()
        // The badge is omitted when the level text is empty. The chevron is always drawn and is
        // decorative, with a null content description.
        if (level.isNotEmpty()) LevelBadge(level)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = AppColors.textPlaceholder)
    }
}

// ─── 语法详情 ───────────────────────────────────────────────────────────────

/**
 * One grammar point. [onStudy] gets the point id and the study mode ("learn" / "replay").
 */
@Composable
fun GrammarDetailScreen(
    id: Int,
    onBack: () -> Unit,
    onOpenCluster: (Long, String) -> Unit,
    onStudy: (Int, String) -> Unit,
    viewModel: GrammarDetailViewModel = viewModel(key = "grammar-detail-$id") { GrammarDetailViewModel(id) },
) {
    // The view model key includes the id, so each grammar point gets its own view model.
    // LaunchedEffect(id) reloads when the id changes.
    val ui by viewModel.ui.collectAsState()
    LaunchedEffect(id) { viewModel.load() }
    // Set to true by the report icon and back to false by the sheet's dismiss; while true and a
    // point exists, the sheet is drawn below.
    var reporting by remember { mutableStateOf(false) }
    val point = ui.point
    // ifEmpty { null } turns an empty pattern into null so the elvis applies. A missing point and
    // a point with an empty pattern both give the title "语法".
    ExamScaffold(
        title = point?.getPatternText()?.ifEmpty { null } ?: "语法",
        onBack = onBack,
        actions = {
            if (point != null) IconButton(onClick = { reporting = true }) { GrammarScreenSingletons.lambda640121044() }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The body needs both a loaded point and the Ready state. If either is missing, the
            // state view is shown and the Box lambda returns early, so nothing below it in the Box
            // runs.
            if (point == null || ui.state != ExamLoadState.Ready) {
                ExamStateView(ui.state, loginPrompt = "登录后查看语法", closedTitle = "语法库暂未开放", onRetry = viewModel::load)
                return@Box
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                ExamCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        val level = point.getLevelText()
                        if (level.isNotEmpty()) LevelBadge(level)
                        // The 学过 mark appears only when the view model reports the point as
                        // learned.
                        if (ui.isLearned) Text("学过", fontSize = 12.sp, color = AppColors.rateGood)
                    }
                    Text(point.getPatternText(), fontSize = 26.sp, color = AppColors.primaryDark)
                    Text(point.getMeaningText(), fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
                    val conn = point.getConnectionText()
                    // The connection line is left out when the point has no connection text.
                    if (conn.isNotEmpty()) Text("接续：$conn", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // If a lesson exists, its explanation view and study buttons are shown. Otherwise
                // a plain card shows the point's own explanation and similar-grammar note.
                val lesson = ui.lesson
                if (lesson != null) {
                    GrammarExplanationView(lesson, emphasizeMeaning = false)
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                        // The pattern is written to ExamNavState.grammarPointTitle before onStudy
                        // is called, so the value is set by the time navigation happens. "learn"
                        // is always offered; "replay" only once the point is learned.
                        Button(onClick = { ExamNavState.grammarPointTitle = point.getPatternText(); onStudy(id, "learn") }, modifier = Modifier.weight(1f)) { Text("学这一课") }
                        if (ui.isLearned) {
                            OutlinedButton(onClick = { ExamNavState.grammarPointTitle = point.getPatternText(); onStudy(id, "replay") }, modifier = Modifier.weight(1f)) { Text("再看一遍") }
                        }
                    }
                } else {
                    ExamCard {
                        Text("讲解", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(point.getBestExplanation(), fontSize = 15.sp, lineHeight = 24.sp)
                        // The similar-grammar line is drawn only when getSimilarGrammar returns
                        // non-null.
                        point.getSimilarGrammar()?.let {
                            Text("相近语法：$it", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                // The near-synonym row appears only when the view model has a cluster. It passes
                // the cluster's id and name, and its subtitle shows the cluster's count, e.g.
                // "这一组有 5 个".
                ui.cluster?.let { c ->
                    ExamRowsCard {
                        ExamActionRow(
                            Icons.AutoMirrored.Filled.MenuBook,
                            "近义语法 · ${c.name}",
                            "这一组有 ${c.count} 个，看它们的区别",
                            onClick = { onOpenCluster(c.id, c.name) },
                        )
                    }
                }
                // A null examples list is treated as empty, and then the whole example card is
                // skipped.
                val examples = point.examples.orEmpty()
                if (examples.isNotEmpty()) {
                    ExamCard {
                        Text("例句", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        examples.forEach { ex ->
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    GrammarSentence(ex.ja, ex.sentenceReading, true, 16)
                                    if (ex.cn.isNotEmpty()) Text(ex.cn, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // The condition holds for every example whose ja text is
                                // non-empty, whether or not audioUrls has an entry for it. The
                                // speak button receives only the text, not a URL.
                                if (ui.audioUrls.containsKey(ex.ja) || ex.ja.isNotEmpty()) GrammarSpeakButton(ex.ja)
                            }
                        }
                    }
                }
                // Trailing space so the last card does not sit flush against the bottom of the
                // scroll area.
                Spacer(Modifier.height(AppSpacing.xl))
            }
        }
    }
    // The sheet is drawn after the scaffold, so it sits over the whole screen. It needs a non-null
    // point for the id and pattern it reports.
    if (reporting && point != null) {
        ContentReportSheet(
            target = ContentReportTarget.Grammar(point.id, point.getPatternText()),
            onDismiss = { reporting = false },
        )
    }
}

// ─── 语法练习 ───────────────────────────────────────────────────────────────

/**
 * A grammar study session: lessons of new points first (GrammarLessonView), then the cards. The
 * arguments go to GrammarStudyViewModel unchanged.
 */
@Composable
fun GrammarStudyScreen(
    mode: String,
    level: String?,
    onBack: () -> Unit,
    grammarIds: List<Long> = emptyList(),
    lessonOnly: Boolean = false,
    title: String? = null,
    viewModel: GrammarStudyViewModel = viewModel(key = "grammar-study-$mode-$level-$grammarIds-$lessonOnly") {
        // The title is not part of the view model key. It is read only when the view model is
        // first created, so a later call differing only in title reuses the existing instance.
        GrammarStudyViewModel(mode, level, grammarIds = grammarIds, lessonOnly = lessonOnly, title = title)
    },
) {
    val ui by viewModel.ui.collectAsState()
    // Keyed on Unit, so the session loads once per entry into composition.
    LaunchedEffect(Unit) { viewModel.load() }
    // StudyTimeDisposable is the dispose handle for this effect. It runs when the screen leaves
    // composition or a different view model instance replaces this one.
    DisposableEffect(viewModel) { StudyTimeDisposable(viewModel) }

    ExamScaffold(ui.title, onBack) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The gate's Loading state is let through, so loading is shown by the phase below. Any
            // other non-ready gate gets the state view with retry.
            if (ui.gate != ExamLoadState.Ready && ui.gate != ExamLoadState.Loading) {
                ExamStateView(ui.gate, loginPrompt = "登录后开始语法练习", closedTitle = "语法练习暂未开放", onRetry = viewModel::load)
                return@Box
            }
            val lesson = ui.currentLesson
            // Cases are checked in order: LOADING, then LESSON with a current lesson, then
            // FINISHED, otherwise the card view. A LESSON phase with no current lesson falls
            // through to the card view, which draws nothing if no card is current.
            when {
                ui.phase == StudyPhase.LOADING -> ExamStateView(ExamLoadState.Loading, onRetry = viewModel::load)
                ui.phase == StudyPhase.LESSON && lesson != null -> GrammarLessonView(ui, lesson, viewModel)
                ui.phase == StudyPhase.FINISHED -> Column(
                    Modifier.fillMaxSize().padding(AppSpacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.md, Alignment.CenterVertically),
                ) {
                    ExamPlaceholder(Icons.Filled.School, ui.finishedTitle, ui.finishedHint)
                    // The tally appears only when the session had cards, e.g. "对 7 · 错 3 · 共 10".
                    // A lesson-only run with total 0 shows just the placeholder and the back
                    // button.
                    if (ui.total > 0) {
                        Text("对 ${ui.rightCount} · 错 ${ui.wrongCount} · 共 ${ui.total}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    OutlinedButton(onClick = onBack, content = GrammarScreenSingletons.lambda795862575)
                }
                else -> GrammarCardView(ui, viewModel)
            }
        }
    }
    // Drawn outside the scaffold, so the toast overlays every phase. consumeToast is the dismiss
    // callback passed to it.
    ExamToast(ui.toast, viewModel::consumeToast)
}

// One study card: the question, choices or a flip, then the rating buttons.
@Composable
private fun GrammarCardView(ui: GrammarStudyUi, viewModel: GrammarStudyViewModel) {
    // With no current card the composable returns before drawing anything.
    val card = ui.current ?: return
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // index is zero-based, so the first of ten cards reads "1 / 10".
        Text("${ui.index + 1} / ${ui.total}", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        ExamCard {
            card.level?.let { LevelBadge(it) }
            // The question falls back to the sentence, and to an empty string when both are null.
            Text(card.question ?: card.sentence.orEmpty(), fontSize = 18.sp, lineHeight = 28.sp)
            // After a reveal or a flip, the translation is shown if present. Before either, only a
            // "看译文" button appears, and only when a non-empty translation exists.
            if (ui.revealedTranslation || ui.flipped) {
                card.translation?.let { Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            } else if (!card.translation.isNullOrEmpty()) {
                TextButton(onClick = viewModel::revealTranslation) { Text("看译文") }
            }
        }
        val choices = card.choices.orEmpty()
        if (card.hasChoices) {
            choices.forEachIndexed { i, c ->
                val mark = when {
                    // Before a pick every option is unmarked. After one, every accepted choice is
                    // marked correct even if not picked, and the picked one is marked wrong only
                    // if it is not accepted. E.g. accepted {2} and picked 3 marks 2 correct and 3
                    // wrong.
                    ui.picked == null -> OptionMark.NONE
                    c.id in card.acceptedChoiceIds -> OptionMark.CORRECT
                    c.id == ui.picked -> OptionMark.WRONG
                    else -> OptionMark.NONE
                }
                // Options are numbered from 1. They are enabled only while nothing is picked and
                // the view model is not busy, so each card takes one pick.
                QbankOptionRow(i + 1, c.name.orEmpty(), mark, ui.picked == null && !ui.busy, optionLabel(i)) { viewModel.pick(c.id) }
            }
        } else if (!ui.flipped) {
            // Cards without choices show this button until flipped. Cards with choices never show
            // it.
            Button(onClick = viewModel::flip, modifier = Modifier.fillMaxWidth()) { Text("看答案") }
        }
        if (ui.flipped) {
            ExamCard {
                Text(card.nameJa.orEmpty(), fontSize = 20.sp, color = AppColors.primaryDark)
                card.answer?.let { Text(it, fontSize = 15.sp) }
                card.explanation?.let { Text(it, fontSize = 14.sp, lineHeight = 22.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // The sentence line and its speak button appear only for a non-empty sentence.
                card.sentence?.takeIf { it.isNotEmpty() }?.let { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        GrammarSpeakButton(s)
                    }
                }
            }
        }
        // Rating takes priority over the next button: when canRate is true, one button per
        // GrammarRating entry is shown, each disabled while busy. When neither canRate nor
        // awaitingNext holds, no action button is drawn.
        if (ui.canRate) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                GrammarRating.entries.forEach { r ->
                    OutlinedButton(onClick = { viewModel.rate(r) }, enabled = !ui.busy, modifier = Modifier.weight(1f)) { Text(r.label) }
                }
            }
        } else if (ui.awaitingNext) {
            Button(onClick = viewModel::next, enabled = !ui.busy, modifier = Modifier.fillMaxWidth()) { Text("下一个") }
        }
        Spacer(Modifier.height(AppSpacing.xl))
    }
}
