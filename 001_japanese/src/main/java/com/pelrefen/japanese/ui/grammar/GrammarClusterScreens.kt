/*
 * Builds a grammar outline as lazy list entries. For each section it emits a header where the
 * level changes, then a section row, and then cluster entries only when the section's code is in
 * the expanded set. A cluster with mates is drawn as a ClusterCard; any other cluster is drawn as
 * one clickable card holding its first point.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.runtime.getValue
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.data.exam.GrammarClusterDetail
import com.pelrefen.japanese.data.exam.GrammarLessonQuestion
import com.pelrefen.japanese.data.exam.GrammarOutlineCluster
import com.pelrefen.japanese.data.exam.GrammarOutlinePoint
import com.pelrefen.japanese.data.exam.GrammarOutlineSection
import com.pelrefen.japanese.ui.components.appCard
import com.pelrefen.japanese.ui.exam.ExamPlaceholder
import com.pelrefen.japanese.ui.exam.ExamScaffold
import com.pelrefen.japanese.ui.exam.QbankOptionRow
import com.pelrefen.japanese.ui.listen.LevelBadge
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Adds level headers, section rows and, for expanded sections, cluster items to a lazy list.
// Level headers are only shown when the sections span more than one level.
fun LazyListScope.grammarOutlineItems(
    sections: List<GrammarOutlineSection>,
    expanded: Set<String>,
    onToggle: (String) -> Unit,
    onOpenDetail: (Int, String) -> Unit,
    onOpenCluster: (Long, String) -> Unit
) {
    // Counts distinct levels: section levels 1, 1, 2 give 2, so headers appear.
    val showLevelBadges = sections.map { it.level }.toSet().size > 1
    sections.forEachIndexed { index, section ->
        val prev = sections.getOrNull(index - 1)
        // A header goes before the first section and wherever a section's level differs from the
        // previous one's.
        if (showLevelBadges && (prev == null || prev.level != section.level)) {
            item(key = "level-${section.level}") { levelDividerItem(section, sections) }
        }
        // Lazy list keys must be unique, so section codes must not repeat.
        item(key = "section-${section.code}") {
            sectionHeaderItem(section, expanded, onToggle)
        }
        if (section.code in expanded) {
            items(section.clusters.size, key = { clusterKey(section.clusters[it]) }) { i ->
                val cluster = section.clusters[i]
                if (cluster.hasMates) {
                    ClusterCard(cluster, onOpenDetail, onOpenCluster)
                } else {
                    // A cluster with no points renders nothing; the lambda returns early.
                    val p = cluster.points.firstOrNull() ?: return@items
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .appCard()
                            .clickable { OpenGrammarDetailAction(onOpenDetail, p)() }
                            .padding(horizontal = AppSpacing.base, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        OutlinePointRow(p, cluster.name)
                    }
                }
            }
        }
    }
}

// ── from GrammarClusterScreens.2.kt ──
/*
 * Draws the header row for one level of a grammar outline, with a level badge, the number of
 * categories and grammar points, and a learned-over-total figure. All figures come from the
 * sections passed in, so the caller must group sections by level first.
 */
/** 分级标题：等级徽章 + "N 类 · N 个语法" + "学了 X / N"。 */
@Composable
private fun LevelDivider(level: String, inLevel: List<GrammarOutlineSection>) {
    // Adds up pointCount over the sections: sections of 5 and 7 points give 12. An empty list
    // gives 0 and shows "0 / 0".
    val total = inLevel.sumOf { it.pointCount }
    val learned = inLevel.sumOf { it.learnedCount }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xs)
            .padding(top = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LevelBadge(level)
        // weight(1f) gives this text the leftover width, which pushes the progress text to the
        // right edge.
        Text(
            text = "${inLevel.size} 类 · $total 个语法",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            text = "学了 $learned / $total",
            color = AppColors.textPlaceholder,
            fontSize = 12.sp,
        )
    }
}

// ── from GrammarClusterScreens.3.kt ──
/*
 * Renders the tappable header row for one grammar outline section, showing its name, cluster and
 * point counts, learned progress, and a chevron. The caller owns the open state: the row only
 * reflects isOpen and reports taps through onToggle, so it redraws after the caller flips that
 * state.
 */
// Section header of the grammar cluster screens:
// a clickable row with the section title, progress summary and a rotating chevron.
@Composable
private fun SectionHeader(
    section: GrammarOutlineSection,
    isOpen: Boolean,
    onToggle: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the ripple both follow the
    // rounded corners; padding comes after clickable, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .background(AppColors.bgInset)
            .clickable(onClick = onToggle)
            .padding(horizontal = AppSpacing.base, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // weight(1f) lets the title column take all remaining width, which pushes the progress
        // text and chevron to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = section.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
            )
            // The group count is the size of the clusters list, while the point count is read from
            // pointCount; for example, 3 clusters and 12 points shows "3 组 · 12 个语法".
            Text(
                text = "${section.clusters.size} 组 · ${section.pointCount} 个语法",
                color = AppColors.textPlaceholder,
                fontSize = 12.sp,
            )
        }
        // One learned point is enough to switch to primaryDark; "学了 0 / 12" stays in placeholder
        // grey.
        Text(
            text = "学了 ${section.learnedCount} / ${section.pointCount}",
            color = if (section.learnedCount > 0) AppColors.primaryDark else AppColors.textPlaceholder,
            fontSize = 12.sp,
        )
        // The chevron turns 90 degrees to point down when the section is open and points right
        // when it is closed.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(if (isOpen) 90f else 0f),
            tint = AppColors.textPlaceholder,
        )
    }
}

// ── from GrammarClusterScreens.4.kt ──
/*
 * Draws one grammar outline cluster as a card with no state of its own; all navigation goes
 * through the two callbacks the caller passes in. Taps on the header send the cluster's id and
 * name to onOpenCluster, and taps on a point row send that point's id and pattern to onOpenDetail.
 */
// Card for one outline cluster: a clickable summary row, the optional shared note,
// and one clickable row per grammar point.
@Composable
private fun ClusterCard(
    cluster: GrammarOutlineCluster,
    onOpenDetail: (Int, String) -> Unit,
    onOpenCluster: (Long, String) -> Unit,
) {
    // appCard is applied before padding, so the padding insets the content inside the card's
    // decoration rather than around it; spacedBy puts the same gap between the header, the note,
    // each divider and each point row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard()
            .padding(horizontal = AppSpacing.base, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // fillMaxWidth comes before clickable, so the whole row width is the tap target, including
        // the empty space left by the spacer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenCluster(cluster.id, cluster.name) },
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = cluster.name,
                color = AppColors.primaryDark,
                fontSize = 15.sp,
            )
            // Shows the point count, so a cluster with 3 points reads "近义 3 个". Clip comes before
            // background, so the fill follows the rounded shape, and padding after background
            // keeps the text inside the pill.
            Text(
                text = "近义 ${cluster.points.size} 个",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppRadius.full))
                    .background(AppColors.primaryLight)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = AppColors.primaryDark,
                fontSize = 11.sp,
            )
            // The weighted spacer takes all leftover width, which pushes the label and chevron to
            // the row's end.
            Spacer(Modifier.weight(1f))
            Text(
                text = "看区别",
                color = AppColors.primary,
                fontSize = 12.sp,
            )
            // With a null content description, accessibility services skip the icon and read only
            // the neighbouring label.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = AppColors.primary,
            )
        }
        // An empty note emits nothing, so no blank line or extra spacedBy gap appears.
        if (cluster.common.isNotEmpty()) {
            Text(
                text = cluster.common,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // A divider is drawn above every point, which also separates the first point from the
        // header or note. If the points list is empty, only the header shows and the chip reads 0.
        cluster.points.forEach { point ->
            HorizontalDivider(color = AppColors.border)
            // The full-width Box makes the entire row tappable, however much width OutlinePointRow
            // itself uses.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenDetail(point.id, point.pattern) },
            ) {
                OutlinePointRow(point, null)
            }
        }
    }
}

// ── from GrammarClusterScreens.5.kt ──
/*
 * Draws one tappable-looking row for a grammar outline point, with the text lines in a column that
 * takes the free width and two fixed-size icons at the end; only the pattern line is always shown.
 */
// Single-row layout used for one grammar outline point: the pattern, its
// meaning, an optional caption, a learned badge and a trailing chevron.
@Composable
private fun OutlinePointRow(point: GrammarOutlinePoint, caption: String?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        // weight(1f) gives the column all the width the icons leave, so long text wraps or is cut
        // short instead of pushing the icons off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // The pattern may wrap to two lines, and any further text is clipped by Text's default
            // overflow.
            Text(
                text = point.pattern,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2
            )
            // An empty meaning drops the line entirely, so spacedBy adds no gap for it.
            if (point.meaning.isNotEmpty()) {
                Text(
                    text = point.meaning,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A null or empty caption is skipped, and the check smart-casts caption to String for
            // the Text call.
            if (!caption.isNullOrEmpty()) {
                Text(text = caption, fontSize = 11.sp, color = AppColors.textPlaceholder)
            }
        }
        // The badge appears only for learned points, and its content description lets screen
        // readers announce it.
        if (point.isLearned) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "学过",
                modifier = Modifier.size(16.dp),
                tint = AppColors.rateGood
            )
        }
        // The chevron is always drawn and is decorative, so its null description makes
        // accessibility services skip it.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AppColors.textPlaceholder
        )
    }
}

// ── from GrammarClusterScreens.12.kt ──
/*
 * Helpers that build lazy-list items for grammar cluster screens. A level divider gets only the
 * sections at the current section's level. A section header is open when its code is in the
 * expanded set, and it reports toggles by that code.
 */
// List item helpers of the grammar cluster screens: they split sections by level,
// show section headers with their toggle, build stable keys for clusters, and
// create the view model and read its UI state.
// Members used here but declared elsewhere in the class:
//   private fun LevelDivider(level: String, inLevel: List<GrammarOutlineSection>)
//   private fun SectionHeader(section: GrammarOutlineSection, isOpen: Boolean, onToggle: () -> Unit)

// Divider for a section's level, given all sections that share that level.
@Composable
private fun LazyItemScope.levelDividerItem(
    section: GrammarOutlineSection,
    sections: List<GrammarOutlineSection>,
) {
    // Every call filters the whole list. For example, with levels N1, N1, N2 and a section at N1,
    // the divider receives two sections.
    LevelDivider(section.level, sections.filter { it.level == section.level })
}

// Header of a section; the toggle callback is remembered per callback and section.
@Composable
private fun LazyItemScope.sectionHeaderItem(
    section: GrammarOutlineSection,
    expanded: Set<String>,
    onToggle: (String) -> Unit,
) {
    // Keying on both the callback and the section gives a fresh lambda when either changes, so the
    // lambda never sends a stale code.
    SectionHeader(
        section,
        section.code in expanded,
        remember(onToggle, section) { { onToggle(section.code) } },
    )
}

/**
 * A cluster with id 7 gets the key "cluster-7".
 */
private fun clusterKey(cluster: GrammarOutlineCluster): Any =
    "cluster-${cluster.id}"

/**
 * The extras argument is not read, so the view model is built from the cluster id alone.
 */
private fun clusterViewModelFactory(clusterId: Long, extras: CreationExtras): GrammarClusterViewModel =
    GrammarClusterViewModel(clusterId)

/**
 * This returns the current value, and the read is tracked when it runs during composition.
 */
private fun readUi(ui: State<GrammarClusterUi>): GrammarClusterUi = ui.value

// ── from OpenGrammarDetailAction.kt ──
/*
 * Wraps a grammar outline point and a detail-opening callback as a no-argument function that, when
 * called, passes the point's id and pattern on.
 */
private class OpenGrammarDetailAction(
    private val onOpenDetail: (grammarId: Int, pattern: String) -> Unit,
    private val point: GrammarOutlinePoint
) : () -> Unit {
    override fun invoke() { onOpenDetail(point.id, point.pattern) }
}

// ── from GrammarClusterScreens.7.kt ──
/*
 * Renders the top card of a grammar cluster screen from a GrammarClusterDetail, stacking its
 * function name, cluster name and common text as styled Text lines inside one full-width card.
 */
// Header block for a grammar cluster: the function name, the cluster name,
// and the shared-points line when one is present.
@Composable
private fun ClusterHeader(detail: GrammarClusterDetail) {
    // Padding comes after appCard in the chain, so it applies inside whatever appCard adds rather
    // than outside it.
    Column(
        modifier = Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start
    ) {
        Text(detail.functionName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // The cluster name is the largest, bold line at 22.sp, against 12.sp for the function name
        // above it.
        Text(detail.cluster.name, color = AppColors.primaryDark, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // An empty common string skips the whole line, so the label prefix never shows with
        // nothing after it.
        if (detail.cluster.common.isNotEmpty()) {
            // A 22.sp line height on 14.sp text spaces out the lines when a long common text
            // wraps.
            Text("这一组的共同点：${detail.cluster.common}", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

// ── from GrammarClusterScreens.8.kt ──
/*
 * Renders one grammar cluster as a single card: a header that counts its points, then one row per
 * point in list order. Each row shows the point's pattern, its meaning if it has one, and a
 * learned or not-learned label. Tapping a row sends the point's id and pattern to the caller's
 * onOpenDetail. The composable keeps no state and reads everything from the GrammarClusterDetail
 * it is given.
 */
// Lays out one cluster's summary line and its list of points, each tappable
// to open its detail.
@Composable
private fun ClusterMembers(
    detail: GrammarClusterDetail,
    onOpenDetail: (pointId: Int, pattern: String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
    ) {
        // The total comes from points.size and the learned number from learnedCount. For example,
        // 5 points with learnedCount 2 show "5 个 · 学了 2 个".
        Text(
            "这一组有 ${detail.cluster.points.size} 个 · 学了 ${detail.cluster.learnedCount} 个",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        detail.cluster.points.forEachIndexed { index, point ->
            if (index > 0) HorizontalDivider(color = AppColors.border)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpenDetail(point.id, point.pattern) }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the text take the leftover width, which pushes the label and
                // chevron to the row's end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(point.pattern, fontSize = 17.sp, color = MaterialTheme.colorScheme.onSurface)
                    // An empty meaning drops the second line rather than leaving a blank gap.
                    if (point.meaning.isNotEmpty()) {
                        Text(point.meaning, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Text(
                    if (point.isLearned) "学过" else "没学",
                    fontSize = 11.sp,
                    color = if (point.isLearned) AppColors.rateGood else AppColors.textPlaceholder,
                )
                // The icon has a null content description, so screen readers skip it as
                // decoration.
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = AppColors.textPlaceholder)
            }
        }
    }
}

// ── from GrammarClusterScreens.9.kt ──
/*
 * Renders a grammar cluster's distinctions as one card: a small muted heading, then one
 * DistinctionCard per entry in list order.
 */
// Card that lists the distinctions within a grammar cluster.
@Composable
private fun ClusterDistinctions(detail: GrammarClusterDetail) {
    // Padding is chained after appCard, so it insets the content inside that card styling.
    Column(
        Modifier
            .fillMaxWidth()
            .appCard()
            .padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "它们的区别",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // When the distinctions list is empty, only the heading is shown.
        detail.distinctions.forEach {
            // The arguments are positional, so their order must match DistinctionCard's
            // parameters.
            DistinctionCard(it.aName, it.bName, it.dimension, it.difference)
        }
    }
}

// ── from GrammarClusterScreens.10.kt ──
/*
 * Shows the drill entry for one grammar cluster inside a surface-colored panel. A single readiness
 * flag, taken from whether the cluster's drill list has items, sets the button color, whether it
 * can be tapped, its label and whether a hint appears below it.
 */
// Button that starts the drill for a cluster; it is disabled and shows a hint while the drill is empty.
@Composable
private fun DrillButton(detail: GrammarClusterDetail, onClick: () -> Unit) {
    // Computed once so color, click state, label and hint always agree.
    val ready = detail.drill.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip runs before background so the fill takes the rounded shape. Clickable runs before
        // the vertical padding, so the padded area also takes taps.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppRadius.md))
                .background(if (ready) AppColors.primary else AppColors.textSecondary)
                .clickable(enabled = ready, onClick = onClick)
                .padding(vertical = AppSpacing.md),
            contentAlignment = Alignment.Center,
        ) {
            // For example, five drill items give "辨析练习 · 5 题". An empty drill shows only the
            // title, so "0 题" never appears.
            Text(
                if (ready) "辨析练习 · ${detail.drill.size} 题" else "辨析练习",
                color = Color.White,
                fontSize = 16.sp,
            )
        }
        // The hint tells the user to study both grammar points in the group first, because
        // questions come only from points already learned.
        if (!ready) {
            Text(
                "先学这一组里的两个语法点（点上面的语法点 →「学这一课」），只在学过的之间出题",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ── from GrammarClusterScreensKt.kt ──
/*
 * Runs one grammar cluster's drill inside ExamScaffold, using a view model keyed by cluster id.
 * Loaded state comes from the view model's ui flow, while the drill progress is held in remembered
 * state and handed to the scaffold content.
 */
/**
 * Drill screen of one grammar cluster: loads the cluster if it is not loaded yet and
 * steps through its drill questions, keeping the current index, the picked answer and
 * the count of right answers.
 */
@Composable
fun GrammarClusterDrillScreen(
    clusterId: Long,
    title: String,
    onBack: () -> Unit,
    viewModel: GrammarClusterViewModel = viewModel(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
        key = "grammar-cluster-drill-" + clusterId,
        factory = InitializerViewModelFactoryBuilder().apply {
            // The key includes clusterId, so drills of different clusters never share one view
            // model instance, and the initializer builds it from that id.
            addInitializer(
                GrammarClusterViewModel::class,
                { clusterViewModelFactory(clusterId, this) },
            )
        }.build(),
    ),
) {
    val ui = viewModel.ui.collectAsState()
    // The Unit key makes this run once on entering composition, and reload is skipped when the
    // state is already loaded.
    LaunchedEffect(Unit) { if (!readUi(ui).loaded) viewModel.reload() }
    // Re-read the drill list only when the loaded flag changes.
    val questions = remember(readUi(ui).loaded) {
        // With no detail loaded, the list is empty, so current becomes null.
        readUi(ui).detail?.drill ?: emptyList()
    }
    val index = remember { mutableStateOf(0) }
    val picked = remember { mutableStateOf<Int?>(null) }
    val rightCount = remember { mutableStateOf(0) }
    val current = questions.getOrNull(index.value)
    // For an empty list, size minus one is -1, so index 0 already counts as last.
    val isLast = index.value >= questions.size - 1
    // Until the cluster name is available, the title argument is shown after the prefix.
    ExamScaffold("辨析 · ${readUi(ui).detail?.cluster?.name ?: title}", onBack) { p ->
        GrammarClusterDrillContent(current, index, questions, picked, rightCount, ui, isLast, onBack, p)
    }
}

// ── from GrammarClusterScreens.11.kt ──
/*
 * Renders one grammar drill card in Compose and keeps no state of its own: it shows the picked
 * index the caller passes and reports taps through onPick, so it changes only when the caller
 * supplies a new picked value. A pick is judged by checking whether its index is in the question's
 * collection of correct indices.
 */
// One drill question: prompt, optional hint, the options, and the answer note once an option is picked.
@Composable
private fun DrillCard(question: GrammarLessonQuestion, picked: Int?, onPick: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().appCard().padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        Text(
            text = question.prompt,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            lineHeight = 28.sp
        )
        // An empty hint adds no row, so the spacing stays even.
        if (question.hint.isNotEmpty()) {
            Text(
                text = question.hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            // Rows are numbered from one, while onPick and lessonMark get the zero-based index.
            question.options.forEachIndexed { i, option ->
                // options stay clickable only until one is picked
                QbankOptionRow(i + 1, option, lessonMark(picked, i, question), picked == null) { onPick(i) }
            }
        }
        // Nothing below the options appears until picked is non-null.
        picked?.let { p ->
            val correct = question.correct.contains(p)
            AnswerNote(
                correct,
                if (correct) {
                    // When more than one index is accepted, a correct pick gets a different
                    // message: with correct = [0, 2], picking 2 shows the first string.
                    if (question.correct.size > 1) "对了——这句不止一个能用" else "答对了"
                } else "这里不行",
                question.why
            )
        }
    }
}

// ── from GrammarClusterScreens.14.kt ──
/*
 * Builds the drill's cluster view model from a cluster id and scores option picks: the first pick
 * for a question is stored, and the shared right-answer counter rises if it is correct.
 */
/**
 * View-model factory for the drill screen: builds the cluster view model for [clusterId].
 */
private fun clusterViewModelFactory(clusterId: Long): CreationExtras.() -> GrammarClusterViewModel =
    { GrammarClusterViewModel(clusterId) }

/**
 * Handles a pick in the drill: only the first pick for a question counts, and a pick
 * that is one of the question's correct options raises the right-answer count.
 */
internal fun onOptionPicked(
    q: GrammarLessonQuestion,
    picked: MutableState<Int?>,
    right: MutableState<Int>,
    idx: Int,
) {
    if (picked.value != null) return // Once the learner picks an option, it locks.
    // Storing the pick first makes every later call return at the null check, so one question adds
    // at most one to right.
    picked.value = idx
    // With correct {1, 3}, picking 3 adds one.
    if (idx in q.correct) right.value++ // Count a correct pick.
}

// ── from GrammarClusterScreens.15.kt ──
/*
 * Draws one step of a grammar drill from state owned by the caller: the question index, the picked
 * answer and the count of right answers arrive as MutableState objects, and this code both reads
 * and writes them. A pick goes from DrillCard through onPickAnswer together with the current
 * question and the picked and right-count states. Advancing clears the pick and then bumps the
 * index, so the caller must pass in the question at the new index. On the last question the button
 * calls onBack instead.
 */
// Body of the grammar drill screen: the scrolling question area (header, answer
// card or loading/empty state) and the footer button that advances or finishes
// the drill.
@Composable
private fun GrammarClusterDrillContent(
    current: GrammarLessonQuestion?,
    indexState: MutableState<Int>,
    questions: List<GrammarLessonQuestion>,
    pickedState: MutableState<Int?>,
    rightCountState: MutableState<Int>,
    uiState: State<GrammarClusterUi>,
    isLast: Boolean,
    onBack: () -> Unit,
    padding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Keying the scroll state on the index gives each question a fresh ScrollState, so a new
        // question opens at the top rather than at the previous question's scroll offset.
        val scrollState = key(indexState.value) { rememberScrollState() }
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            // A null question means either the data is still loading or nothing can be asked yet;
            // the loaded flag on uiState decides which of the two states is shown.
            if (current == null) {
                if (uiState.value.loaded) {
                    Box(Modifier.fillMaxWidth().padding(top = 80.dp)) {
                        ExamPlaceholder(
                            icon = Icons.Filled.MenuBook,
                            title = "现在还没有可练的题",
                            subtitle = "先学这一组里的两个语法点，只在学过的之间出题。",
                        )
                    }
                } else {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 80.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                Row {
                    Text(
                        "这句该用哪个？",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // The index is zero-based, so the counter adds one: index 0 of 5 questions
                    // shows "1 / 5".
                    Text(
                        "${indexState.value + 1} / ${questions.size}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Remembered per question, so DrillCard gets the same handler across
                // recompositions until the question changes; a new question builds a handler bound
                // to that question.
                val pickedHandler = remember(current) {
                    { pickedIndex: Int ->
                        onOptionPicked(current, pickedState, rightCountState, pickedIndex)
                    }
                }
                DrillCard(
                    question = current,
                    picked = pickedState.value,
                    onPick = pickedHandler,
                )
            }
            Spacer(Modifier.height(AppSpacing.xl))
        }
        // The divider and footer appear only while a question is on screen, so the loading and
        // empty states have no button.
        if (current != null) {
            HorizontalDivider()
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(AppSpacing.base),
            ) {
                // The button stays disabled until an answer has been picked, which keeps the user
                // from skipping a question.
                val canGo = pickedState.value != null
                // The handler is rebuilt only when isLast or onBack changes. The index and pick
                // are read and written through the MutableState objects at click time, so their
                // current values always apply.
                val onNext = remember(isLast, onBack) {
                    { if (isLast) onBack() else {
                        // The pick is cleared before the index moves, so the next question opens
                        // with no answer shown and the button disabled again.
                        pickedState.value = null
                        indexState.value += 1
                    } }
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(AppRadius.md))
                        .background(if (canGo) AppColors.primary else AppColors.textSecondary)
                        .clickable(enabled = canGo, onClick = onNext)
                        .padding(vertical = AppSpacing.md),
                    contentAlignment = Alignment.Center,
                ) {
                    // A missing pick takes priority over the last-question check. On the last
                    // question after a pick, with 3 right out of 5, the label shows the score as 3
                    // / 5.
                    val label =
                        if (pickedState.value == null) {
                            "先选一个"
                        } else if (isLast) {
                            "做完了（对 ${rightCountState.value} / ${questions.size}）"
                        } else {
                            "下一题"
                        }
                    Text(label, color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

// ── cluster page (layout of GrammarClusterScreens.13.kt over GrammarClusterViewModel) ──
// Scrolling body with the cluster header, members and distinctions, or an empty or
// loading placeholder; the drill button stays pinned below the scrolling part.
@Composable
fun GrammarClusterScreen(
    clusterId: Long,
    onBack: () -> Unit,
    onOpenDetail: (Int, String) -> Unit,
    onOpenDrill: (Long, String) -> Unit,
    viewModel: GrammarClusterViewModel = viewModel(key = "grammar-cluster-$clusterId", initializer = clusterViewModelFactory(clusterId)),
) {
    val ui by viewModel.ui.collectAsState()
    LaunchedEffect(clusterId) { viewModel.reload() }

    // This is null both while loading and when the lookup returned no cluster, so the branches
    // below also check ui.loaded.
    val detail = ui.detail
    val title = detail?.cluster?.name ?: "近义语法"
    ExamScaffold(title, onBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // weight(1f) gives this column all height left over after the drill section, so the
            // button stays at the bottom.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
            ) {
                if (detail != null) {
                    ClusterHeader(detail)
                    ClusterMembers(detail, onOpenDetail)
                    // An empty distinctions list skips its whole section rather than drawing an
                    // empty one.
                    if (detail.distinctions.isNotEmpty()) {
                        ClusterDistinctions(detail)
                    }
                } else if (ui.loaded) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                    ) {
                        ExamPlaceholder(Icons.Filled.MenuBook, "这一组的内容没取到", "返回语法库再试一次。")
                    }
                } else {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                Spacer(Modifier.height(AppSpacing.xl))
            }

            // The divider and button appear only for a loaded cluster that reports drill content.
            if (detail != null && detail.hasDrillContent) {
                HorizontalDivider()
                val drillClick = remember(onOpenDrill, clusterId, detail) {
                    { onOpenDrill(clusterId, detail.cluster.name) }
                }
                DrillButton(detail = detail, onClick = drillClick)
            }
        }
    }
}
