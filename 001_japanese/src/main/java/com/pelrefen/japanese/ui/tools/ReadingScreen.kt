/*
 * Shows a reading session. When ReadingSessionHolder holds no classification, it renders a
 * placeholder scaffold. Otherwise it keeps the screen's selection, lookup, sheet, menu and
 * progress state and hands it to ReadingContent. An optional clipboard watcher feeds copied text
 * through a StateFlow into a word lookup, shown alongside the tapped-word lookup. A category menu
 * opens for the token in menuFor, and off desktop a bottom sheet shows the lookup for the
 * selection.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.BorderStroke
import kotlinx.coroutines.launch
import com.pelrefen.japanese.ui.navigation.Screen
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.ReadingClipboardWatcher
import com.pelrefen.japanese.platform.isDesktop
import com.pelrefen.japanese.platform.supportsClipboardWatch
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppShape
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope

@OptIn(
    androidx.compose.material3.ExperimentalMaterial3Api::class,
)
@Composable
fun ReadingScreen(navController: NavController) {
    val c by ReadingSessionHolder.current.collectAsState()
    val classification = c
    // Returning here skips every remember below, so when the session clears, all screen state is
    // dropped and starts fresh with the next session.
    if (classification == null) {
        Scaffold(topBar = { NoSessionTopBar(navController) }) { padding -> NoSessionContent(padding) }
        return
    }
    val app = AppContainer.instance
    val scope = rememberCoroutineScope()

    val selected = remember { mutableStateOf<ReadingToken?>(null) }
    val lookup = remember { mutableStateOf<WordLookupResult?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    // Token whose category menu is currently open.
    val menuFor = remember { mutableStateOf<ReadingToken?>(null) }
    // Item keys the user has viewed; drives the progress counter.
    val viewedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Progress counts only non-SKIP items on both sides: 10 items with 2 SKIP give a total of 8,
    // and viewing a SKIP item leaves the counter unchanged.
    val hintTotal = classification.items.count { it.category != ArticleWordCategory.SKIP }
    val viewed = viewedKeys.value.count { classification.item(it)?.category != ArticleWordCategory.SKIP }
    val paragraphs = remember(classification) { splitParagraphs(classification) }

    // Clipboard assist state; off until the user turns it on.
    val clipboardOn = remember { mutableStateOf(false) }
    // A StateFlow ignores a value equal to its current one, so copying the same text twice in a
    // row triggers only one lookup.
    val clipboardHits = remember { kotlinx.coroutines.flow.MutableStateFlow<String?>(null) }
    val clipboardText = remember { mutableStateOf<String?>(null) }
    val clipboardLookup = remember { mutableStateOf<WordLookupResult?>(null) }
    val watcher = remember { ReadingClipboardWatcher() }
    // Keyed on the toggle, so turning it on starts the watcher, and turning it off or leaving the
    // screen stops it.
    DisposableEffect(clipboardOn.value) {
        if (clipboardOn.value) {
            watcher.start { text -> clipboardHits.value = text }
        } else {
            watcher.stop()
        }
        onDispose {
            watcher.stop()
        }
    }
    // Lookups run inside the collector one at a time, and clipboard changes that arrive meanwhile
    // are conflated to the latest text.
    LaunchedEffect(Unit) {
        clipboardHits.collect(ReadingClipboardCollector(app, clipboardText, clipboardLookup))
    }
    // A clipboard result that arrives after its popup was opened replaces the pending lookup.
    LaunchedEffect(clipboardLookup.value) {
        val r = clipboardLookup.value
        if (r != null && selected.value == null && isLoading.value) {
            lookup.value = r
            isLoading.value = false
        }
    }

    Scaffold(
        topBar = { ReadingTopBar(navController, classification, viewed, hintTotal) },
    ) { padding ->
        ReadingContent(
            paragraphs, classification, scope, app, navController, selected, viewedKeys, lookup, isLoading,
            sheetOpen, menuFor, clipboardOn, clipboardText, clipboardLookup, padding,
        )
    }

    val fm = menuFor.value
    if (fm != null) {
        val item = classification.item(fm.itemKey)
        // A token whose item no longer exists closes the menu instead of showing it.
        if (item == null) {
            menuFor.value = null
        } else {
            CategoryMenu(
                item = item,
                onDismiss = { menuFor.value = null },
                onPick = { category -> onCategoryPicked(classification, item, menuFor, category) },
            )
        }
    }

    if (sheetOpen.value) {
        // The bottom sheet is only used when no side panel is shown.
        ModalBottomSheet(
            onDismissRequest = { sheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        ) {
            LookupSheetContent(classification, selected, clipboardText, lookup, isLoading)
        }
    }
}

private const val WIDE_LAYOUT_MIN_WIDTH = 860

private const val SIDE_PANEL_WIDTH = 360

/*
 * Builds the reading screen for a classified article: a top bar, a colour legend, and a scrollable
 * body of paragraphs. splitParagraphs groups the article's tokens into paragraphs by finding
 * newlines in the text between neighbouring tokens. ArticleBody shows one ReadingParagraph per
 * paragraph and passes down the selected token's range for highlighting. Clicks report both the
 * tapped token and its paragraph; long clicks report only the token.
 */
@Composable
private fun ReadingTopBar(navController: NavController, c: ArticleClassification, viewed: Int, total: Int = 0) {
    androidx.compose.material3.TopAppBar(
        title = {
            Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                Text("阅读", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                Text(
                    "词汇覆盖 ${c.coveragePercent}% · 已浏览 $viewed/$total",
                    style = AppFont.caption,
                    color = androidx.compose.ui.graphics.lerp(AppColors.primary, androidx.compose.ui.graphics.Color.Black, 0.2f)
                )
            }
        },
        navigationIcon = {
            androidx.compose.material3.IconButton(onClick = { navController.popBackStack() }) {
                androidx.compose.material3.Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回"
                )
            }
        }
    )
}

/** 按 text 中 token 之间间隙里的换行把 tokens 分段。 */
private fun splitParagraphs(c: ArticleClassification): List<Paragraph> {
    val out = mutableListOf<Paragraph>()
    var cur = mutableListOf<ReadingToken>()
    var curStart = 0
    var prevEnd = 0
    for (rt in c.tokens) {
        // Token ranges index into c.text. The gap is the text between the previous token's
        // exclusive end and this token's start. It is empty when the tokens touch or overlap.
        val start = rt.token.range.first
        val gap = if (start > prevEnd) c.text.substring(prevEnd, start) else ""
        // A newline in the gap, or in the token itself, closes the open paragraph. The paragraph
        // runs from curStart to prevEnd, so the whitespace between paragraphs belongs to neither.
        // If no tokens are collected yet, leading newlines make no empty paragraph. Example: for
        // "AB\nC" with tokens at 0, 1 and 3, the gap before C is "\n". "AB" is committed with
        // offset 0, and C starts a new paragraph at 3.
        if ((gap.contains('\n') || rt.token.surface.contains('\n')) && cur.isNotEmpty()) {
            // 提交当前段（curStart..prevEnd）
            out.add(Paragraph(cur, c.text.substring(curStart, prevEnd), curStart))
            cur = mutableListOf()
            curStart = start
        }
        // A token containing a newline still sets curStart but is not added. The next token then
        // moves curStart again.
        if (cur.isEmpty()) curStart = start
        // 跳过 surface 中含换行的 token
        if (!rt.token.surface.contains('\n')) cur.add(rt)
        // range.last is inclusive, so 1 is added. A token at 3..5 gives prevEnd 6.
        prevEnd = rt.token.range.last + 1
    }
    /**
     * The last paragraph's end is clamped to the text length.
     */
    if (cur.isNotEmpty()) out.add(Paragraph(cur, c.text.substring(curStart, prevEnd.coerceAtMost(c.text.length)), curStart))
    return out
}

@Composable
private fun ArticleBody(
    paragraphs: List<Paragraph>,
    c: ArticleClassification,
    selected: ReadingToken?,
    fontSize: Int,
    modifier: Modifier,
    onClick: (ReadingToken, Paragraph) -> Unit,
    onLongClick: (ReadingToken) -> Unit,
) {
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.base),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(AppSpacing.lg),
    ) {
        // The legend sits inside the scrolling column, so it scrolls away with the text.
        Legend()
        paragraphs.forEach { p ->
            ReadingParagraph(
                tokens = p.tokens,
                classification = c,
                selectedRange = selected?.token?.range,
                fontSize = fontSize,
                onTokenClick = remember(onClick, p) { { rt: ReadingToken -> onClick(rt, p) } },
                onTokenLongClick = onLongClick,
            )
        }
        Text(
            "词汇覆盖率越高阅读通常越顺畅；实际理解还受语法和内容难度影响。",
            color = AppColors.textPlaceholder,
            style = AppFont.caption.copy(fontSize = 11.sp),
        )
        // This spacer leaves blank room below the closing note.
        Spacer(modifier = Modifier.size(AppSpacing.xxxl))
    }
}

/*
 * Draws the colour legend for reading tools. It is a horizontal row in which Legend places two
 * LegendItem samples, one per ArticleWordCategory, followed by a usage hint. Each sample's colour
 * comes from categoryColor.
 */
// Colour legend: a row of two labelled sample lines plus a hint caption,
// built from the LegendItem helper below.

// The word-status legend (mastered / vocabulary / new / particle / proper noun); the body shows
// the category Legend instead.
@Composable
private fun StatusLegend() {
    val mastered = AppColors.success
    val vocab    = AppColors.tertiary
    val unknown  = AppColors.warning
    val particle = AppColors.textSecondary
    val proper   = AppColors.primary
    // Five fixed entries, each a theme colour with a label, sit in a horizontally scrolling row.
    androidx.compose.foundation.lazy.LazyRow(
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(AppSpacing.md),
    ) {
        item { LegendDot(mastered, "已掌握") }
        item { LegendDot(vocab,    "已加入词汇") }
        item { LegendDot(unknown,  "生词") }
        item { LegendDot(particle, "助词") }
        item { LegendDot(proper,   "专有名词") }
    }
}

@Composable private fun LegendDot(color: androidx.compose.ui.graphics.Color, label: String) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // The swatch is a 10dp surface filled with the entry's colour and shaped by the theme's
        // small shape.
        Surface(color = color, shape = AppShape.small, modifier = Modifier.size(10.dp)) {}
        Spacer(Modifier.width(4.dp))
        Text(label, style = AppFont.caption.copy(fontSize = 11.sp), color = AppColors.textTertiary)
    }
}

@Composable
private fun Legend() {
    // The items and the caption share one row, spaced by AppSpacing.md and centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sample colour comes from categoryColor for the category, so the legend shows
        // whatever that mapping returns.
        LegendItem("实线 = 值得长期记住", categoryColor(ArticleWordCategory.LONG_TERM))
        LegendItem("点线 = 阅读时提示", categoryColor(ArticleWordCategory.READING_HINT))
        // The hint uses the placeholder text colour, which sets it apart from the two labels.
        Text("点任意词看释义 · 长按换类", color = AppColors.textPlaceholder, style = AppFont.caption)
    }
}

@Composable
private fun LegendItem(label: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is 14 dp wide and 3 dp tall, which bounds the sample line to a short stroke.
        Box(Modifier.size(width = 14.dp, height = 3.dp).then(Modifier.padding(0.dp))) {
            // The divider spans the box's 14 dp width at 2 dp thickness.
            HorizontalDivider(thickness = 2.dp, color = color)
        }
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption)
    }
}

/*
 * Builds the reading tool's side panel as one vertically scrolling column. From top to bottom it
 * shows an optional clipboard-watch toggle, a lookup card or placeholder for the selected token,
 * that token's category row, and two word lists taken from the ArticleClassification. Every value
 * arrives as a parameter, and every user action leaves through a callback, so the caller owns the
 * selection, lookup result, loading flag and toggle state.
 */
/**
 * Stateless panel: nothing here mutates its inputs, so any visible change needs the caller to pass
 * new values and recompose.
 */
@Composable
private fun SidePanel(
    c: ArticleClassification,
    selected: ReadingToken?,
    lookup: WordLookupResult?,
    isLoading: Boolean,
    clipboardOn: Boolean,
    onClipboardToggle: (Boolean) -> Unit,
    onPickItem: (ArticleWordItem) -> Unit,
    /** 从面板直接调整当前选中词的分类 */
    onChangeCategory: (itemKey: String, category: ArticleWordCategory) -> Unit,
    /** 进入开口练习 */
    onStudy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so a new selection does
    // not jump the panel back to the top.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 剪贴板监听开关，仅在平台支持时显示。
        if (supportsClipboardWatch) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.ContentPaste,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AppColors.primary,
                )
                Spacer(Modifier.width(AppSpacing.sm))
                // weight(1f) gives the two text lines all the width the icon and switch leave,
                // which pins the switch to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "剪贴板监听",
                        style = AppFont.body.copy(fontWeight = FontWeight.Medium),
                    )
                    Text(
                        text = "在别的窗口复制日语，这里立刻弹释义",
                        style = AppFont.caption,
                        color = AppColors.textPlaceholder,
                    )
                }
                // The switch shows clipboardOn only; unless the caller stores the value from
                // onClipboardToggle and passes it back, the switch snaps back.
                Switch(
                    checked = clipboardOn,
                    onCheckedChange = onClipboardToggle,
                )
            }
            HorizontalDivider()
        }

        // 顶部：选中词释义卡
        if (selected == null && lookup == null) {
            Text(
                text = "点左边任意一个词",
                modifier = Modifier.padding(AppSpacing.base),
                color = AppColors.textPlaceholder,
                style = AppFont.caption,
            )
        } else {
            // With no selected token, the card gets an empty surface while still showing the
            // lookup.
            ReadingLookupCard(
                token = selected?.token?.surface ?: "",
                result = lookup,
                isLoading = isLoading,
            )
            // 释义卡下方一行：当前选中词的分类
            val selectedItem = c.item(selected?.itemKey)
            // The category row appears only when the selected token's itemKey resolves to an item
            // in c.
            if (selectedItem != null) {
                // 参数不变时复用同一 lambda，以便 CategoryRow 可跳过重组。
                val onPickCategory = remember(onChangeCategory, selectedItem) {
                    { cat: ArticleWordCategory -> onChangeCategory(selectedItem.key, cat) }
                }
                // The remember keys rebuild the lambda whenever the selection changes, so the
                // captured itemKey always matches the item shown in the row.
                CategoryRow(selectedItem, onPickCategory)
            }
            HorizontalDivider()
        }

        // 列表：值得长期记住
        val longTerm = c.longTerm
        // The header count is the list size, so three long-term items give the title "值得长期记住 3".
        PanelList(
            title = "值得长期记住 ${longTerm.size}",
            items = longTerm,
            onPick = onPickItem,
        )
        // 有长期词时显示练习按钮。
        if (longTerm.isNotEmpty()) {
            // The button repeats the same longTerm.size as the header, and it is hidden when the
            // list is empty.
            TextButton(
                onClick = onStudy,
                modifier = Modifier.padding(horizontal = AppSpacing.sm),
            ) {
                Text(
                    text = "开口练习 ${longTerm.size} 个",
                    color = AppColors.primary,
                )
            }
        }
        // 列表：阅读时提示
        val hints = c.readingHint
        // Both lists share onPickItem, so the callback receives the item but not which list it
        // came from.
        PanelList(
            title = "阅读时提示 ${hints.size}",
            items = hints,
            onPick = onPickItem,
        )
        // Trailing space lets the last hint scroll clear of the panel's bottom edge.
        Spacer(Modifier.size(AppSpacing.xxxl))
    }
}

/*
 * Draws one section of article words: a header, then one tappable row per item that hands that
 * item to onPick, with no state kept between calls. Each row puts the headword first, then a
 * one-line meaning that fills the remaining width, then an optional repeat badge.
 */
// A titled list of article words, each row with its kanji or kana, meaning and a count.

@Composable
private fun PanelList(
    title: String,
    items: List<ArticleWordItem>,
    onPick: (ArticleWordItem) -> Unit,
) {
    // An empty list returns before the title is drawn, so an empty section leaves no header
    // behind.
    if (items.isEmpty()) return
    Text(
        title,
        style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
    )
    // clickable comes before padding in the chain, so the whole padded row, not just its text,
    // takes the tap.
    items.forEach { it ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(it) }
                .padding(horizontal = AppSpacing.base, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back from kanji to kana, then to the raw surface when word is null or has
            // neither; the 140dp cap keeps long headwords from crowding out the meaning.
            Text(
                text = it.word?.kanji ?: it.word?.kana ?: it.surface,
                style = AppFont.jpBody,
                modifier = Modifier.widthIn(max = 140.dp),
            )
            Spacer(Modifier.width(AppSpacing.sm))
            // weight(1f) lets the meaning absorb the leftover width, which keeps the badge pinned
            // to the row's end.
            Text(
                it.word?.primaryMeaning ?: "",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Only repeated words get a badge: 3 occurrences show "×3", while 1 shows nothing.
            if (it.occurrences > 1) {
                Text(
                    "×${it.occurrences}",
                    style = AppFont.badge,
                    color = AppColors.textPlaceholder,
                )
            }
        }
    }
}

/*
 * Compose building blocks for the reading tool: a pill row and a dropdown that both move an
 * article word between ArticleWordCategory entries, and a small popup showing clipboard text. Both
 * pickers loop over ArticleWordCategory.entries, label each entry with shortTitle and mark the
 * item's current category. They keep no state and only report the chosen category through a
 * callback, so the caller must update the item and recompose. The popup likewise reports open and
 * close through callbacks.
 */
/** 一行胶囊标签,点某个切换归类 */
@Composable
private fun CategoryRow(item: ArticleWordItem, onChangeCategory: (ArticleWordCategory) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.xl, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "这个词：", color = AppColors.textPlaceholder, style = AppFont.caption)
        // One pill per enum entry, in declaration order; only the pill equal to item.category is
        // drawn as selected.
        ArticleWordCategory.entries.forEach { cat ->
            val on = cat == item.category
            // The click lambda is remembered per callback and category, so recomposition reuses it
            // unless onChangeCategory changes. A selected pill is filled with categoryColor, has
            // white text and no border; the others are outlined on the surface color.
            Surface(
                onClick = remember(onChangeCategory, cat) { { onChangeCategory(cat) } },
                shape = RoundedCornerShape(AppRadius.full),
                color = if (on) categoryColor(cat) else MaterialTheme.colorScheme.surface,
                border = if (on) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Text(
                    text = shortTitle(cat),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = AppFont.caption,
                    fontWeight = FontWeight.SemiBold,
                    color = if (on) Color.White else AppColors.textLabel
                )
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new category will not compile until it gets a label
 * here, which keeps both pickers complete.
 */
private fun shortTitle(cat: ArticleWordCategory) = when (cat) {
    ArticleWordCategory.SKIP -> "放过"
    ArticleWordCategory.READING_HINT -> "阅读提示"
    ArticleWordCategory.LONG_TERM -> "长期记住"
}

@Composable
private fun CategoryMenu(item: ArticleWordItem, onDismiss: () -> Unit, onPick: (ArticleWordCategory) -> Unit) {
    // The menu is always expanded: the caller shows it by composing it and hides it by no longer
    // composing it. Choosing an item only calls onPick, so the caller must also close the menu
    // then.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        ArticleWordCategory.entries.forEach { cat ->
            DropdownMenuItem(
                text = {
                    Text(
                        text = shortTitle(cat),
                        fontWeight = if (cat == item.category) FontWeight.SemiBold else null
                    )
                },
                onClick = { onPick(cat) }
            )
        }
    }
}

/** 剪贴板查词弹框:点击跳转,可关闭 */
@Composable
private fun ClipboardPopup(
    text: String,
    result: WordLookupResult?,
    modifier: Modifier,
    onOpen: () -> Unit,
    onClose: () -> Unit
) {
    // The whole card is clickable and opens the lookup, and its width is capped at 320dp.
    Surface(
        modifier = modifier
            .widthIn(max = 320.dp)
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.5f)),
        shadowElevation = 6.dp
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text the remaining width and cuts it to one ellipsized line, so
            // long text never pushes the close mark out.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppFont.caption
            )
            // This has its own clickable, so a tap on × calls onClose instead of onOpen.
            Text(
                text = "×",
                modifier = Modifier
                    .clickable(onClick = onClose)
                    .padding(start = 8.dp),
                color = AppColors.textPlaceholder
            )
        }
    }
}

/*
 * Connects the reading screen's callbacks to Compose state holders that are passed in as
 * MutableState parameters. Word taps, list picks and plain lookups all go through lookUp with the
 * token and its paragraph. lookupToken prefers a builtin dictionary entry and otherwise falls back
 * to a lookup in the context of the paragraph or the whole article. Category edits replace the
 * session held in ReadingSessionHolder, and the clipboard effect puts watcher hits into a
 * StateFlow.
 */
/** Looks the selected word up: the classified word, or else an exact match by lemma,
 *  resolves to its builtin detail; otherwise falls back to the contextual lookup. */
private suspend fun lookupToken(
    app: AppContainer,
    c: ArticleClassification,
    t: ReadingToken,
    p: Paragraph?,
): WordLookupResult? {
    val item = c.item(t.itemKey)
    if (item?.word != null) {
        // If the entry has no detail, control falls through to the contextual lookup below instead
        // of returning null.
        app.wordRepository.getWordDetail(item.word.id)?.let { return WordLookupResult.Builtin(it) }
    } else {
        // No preselected entry: prefer an exact builtin match by lemma.
        app.wordRepository.findWordExact(t.token.lemma)
            ?.let { w -> app.wordRepository.getWordDetail(w.id)?.let { d -> return WordLookupResult.Builtin(d) } }
    }
    // Without a paragraph the whole article text is the context, and the token range is already
    // relative to it.
    val context = p?.text ?: c.text
    // Token ranges are article offsets, so subtracting the paragraph start makes them
    // paragraph-relative: a token at 120 in a paragraph starting at 100 gives 20.
    val start = t.token.range.first - (p?.start ?: 0)
    // Keep the offset inside the context sentence.
    return app.wordLookupService.lookup(t.token.surface, context, start.coerceIn(0, maxOf(0, context.length - 1)))
}

@Composable
private fun UnusedProgress(viewed: Int, total: Int) {
    // This is the fraction viewed, so 3 of 12 gives 0.25, and a zero total shows 0 instead of
    // dividing by zero.
    LinearProgressIndicator(
        progress = { if (total == 0) 0f else viewed.toFloat() / total },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Starts or stops the reading clipboard watcher as the toggle says; stops it on dispose. */
private fun androidx.compose.runtime.DisposableEffectScope.clipboardWatchEffect(
    watcher: com.pelrefen.japanese.platform.ReadingClipboardWatcher,
    clipboardOn: androidx.compose.runtime.MutableState<Boolean>,
    clipboardHits: kotlinx.coroutines.flow.MutableStateFlow<String?>,
) =
    onDispose { watcher.stop() }.also {
        // This runs each time the effect enters, and the callback pushes every clipboard hit into
        // the flow; the onDispose above stops the watcher when the effect leaves.
        if (isClipboardOn(clipboardOn)) watcher.start { clipboardHits.value = it }
        else watcher.stop()
    }

private fun onLookupRequest(scope: CoroutineScope, selected: MutableState<ReadingToken?>, viewedKeys: MutableState<Set<String>>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, app: AppContainer, c: ArticleClassification, t: ReadingToken, p: Paragraph) = lookUp(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p)

private fun onMenuRequest(menuFor: MutableState<ReadingToken?>, t: ReadingToken) = setMenuFor(menuFor, t)

private fun onClipboardChanged(clipboardOn: MutableState<Boolean>, it: Boolean) = setClipboardOn(clipboardOn, it)

private fun onItemPicked(c: ArticleClassification, paragraphs: List<Paragraph>, scope: CoroutineScope, selected: MutableState<ReadingToken?>, viewedKeys: MutableState<Set<String>>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, app: AppContainer, item: ArticleWordItem) {
    // An item with no matching token in the article does nothing.
    val t = c.tokens.firstOrNull { it.itemKey == item.key } ?: return
    // A token outside every paragraph passes null, so lookupToken uses the whole article as
    // context.
    val p = paragraphs.firstOrNull { pp -> pp.contains(t) }
    lookUp(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p)
}

private fun onCategoryChanged(c: ArticleClassification, key: String, cat: com.pelrefen.japanese.service.ArticleWordCategory) {
    // The copy returned by withCategory is published through the session holder, so its readers
    // pick up the new category.
    ReadingSessionHolder.current.value = c.withCategory(key, cat)
}

private fun onPlainLookupRequest(scope: CoroutineScope, selected: MutableState<ReadingToken?>, viewedKeys: MutableState<Set<String>>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, app: AppContainer, c: ArticleClassification, t: ReadingToken, p: Paragraph) = lookUp(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p)

private fun onPlainMenuRequest(menuFor: MutableState<ReadingToken?>, t: ReadingToken) = setMenuFor(menuFor, t)

private fun onClipboardDismissed(selected: MutableState<ReadingToken?>, clipboardLookup: MutableState<WordLookupResult?>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>) {
    // This clears the token selection and shows the clipboard result, and loading stays on while
    // that result is still null.
    setSelected(selected, null); setLookup(lookup, clipboardLookupValue(clipboardLookup)); setLoading(isLoading, clipboardLookupValue(clipboardLookup) == null)
    // On desktop the sheet is not opened here.
    if (!com.pelrefen.japanese.platform.isDesktop) setSheetOpen(sheetOpen, true)
}

/*
 * Renders two small pieces of reading-screen UI: a category dropdown for a tapped article word,
 * and a popup that summarises a clipboard lookup. The menu shows the word as a non-clickable
 * header, then hands the chosen category to onPick. The popup maps the lookup result to one
 * caption and calls onClose from its button. Neither function holds state, so the caller owns the
 * item, the result and what happens on pick or close.
 */
// Dropdown content: the word as a header, then one item per category.
@Composable
private fun ColumnScope.CategoryMenuContent(
    item: ArticleWordItem,
    onPick: (ArticleWordCategory) -> Unit,
) {
    // The safe call and the elvis operator fall back to the raw surface text when the item has no
    // word or the word's kanji is null.
    val kanji = item.word?.kanji ?: item.surface
    Text(
        kanji,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = AppColors.textPlaceholder,
        style = AppFont.jpBody,
    )
    // The items follow the enum's declaration order. A click only passes that category to onPick,
    // and this code never dismisses the menu itself.
    ArticleWordCategory.entries.forEach { cat ->
        DropdownMenuItem(
            text = { CategoryItemLabel(cat = cat, item = item) },
            onClick = { onPick(cat) },
        )
    }
}

// Popup content: the copied text, a one-line lookup summary and a close button.
@Composable
private fun ClipboardPopupContent(
    text: String,
    result: WordLookupResult?,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Giving the column weight 1 fills the width left after the fixed 24dp button, so long
        // text is cut off instead of pushing the button away.
        Column(modifier = Modifier.weight(1f)) {
            Text(text, style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium), maxLines = 1)
            // A null result means the lookup is still pending, so a loading caption shows. Builtin
            // and External results both render as kana, a dot, then the primary meaning.
            val sub = when (result) {
                null -> "查询中…"
                is WordLookupResult.Builtin -> result.detail.word.kana + " · " + result.detail.word.primaryMeaning
                is WordLookupResult.External -> result.word.kana + " · " + result.word.primaryMeaning
                is WordLookupResult.Particle -> result.particle.summary
                is WordLookupResult.NotFound -> "暂无释义"
            }
            Text(
                sub,
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
            )
        }
        IconButton(onClick = onClose, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(14.dp))
        }
    }
}

// A category's short title, bold for the item's current category.
@Composable
private fun CategoryItemLabel(cat: ArticleWordCategory, item: ArticleWordItem) {
    Text(shortTitle(cat), fontWeight = if (cat == item.category) FontWeight.SemiBold else null)
}

@Composable
private fun NoSessionTopBar(navController: NavController) {
    TopAppBar(
        title = { Text("阅读") },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    )
}

/** Shown until the text extractor has analysed a text and put it into ReadingSessionHolder. */
@Composable
private fun NoSessionContent(padding: PaddingValues) {
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        Text(
            "还没有要读的文章。先在「生词提取」里粘贴一段日文并分析，再点「去阅读」。",
            modifier = Modifier.padding(AppSpacing.xl),
            color = AppColors.textPlaceholder,
            style = AppFont.body,
        )
    }
}

/**
 * The article body, with a side panel beside it in wide desktop windows, and the clipboard popup
 * over both. Every callback goes through the on… helpers above.
 */
@Composable
private fun ReadingContent(
    paragraphs: List<Paragraph>,
    c: ArticleClassification,
    scope: CoroutineScope,
    app: AppContainer,
    navController: NavController,
    selected: MutableState<ReadingToken?>,
    viewedKeys: MutableState<Set<String>>,
    lookup: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    menuFor: MutableState<ReadingToken?>,
    clipboardOn: MutableState<Boolean>,
    clipboardText: MutableState<String?>,
    clipboardLookup: MutableState<WordLookupResult?>,
    padding: PaddingValues,
) {
    BoxWithConstraints(Modifier.padding(padding).fillMaxSize()) {
        val wide = isDesktop && maxWidth > WIDE_LAYOUT_MIN_WIDTH.dp
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                ArticleBody(
                    paragraphs, c, selected.value, 20, Modifier.weight(1f).fillMaxHeight(),
                    { t, p -> onLookupRequest(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p) },
                    { t -> onMenuRequest(menuFor, t) },
                )
                VerticalDivider()
                SidePanel(
                    c,
                    selected.value,
                    lookup.value,
                    isLoading.value,
                    isClipboardOn(clipboardOn),
                    { onClipboardChanged(clipboardOn, it) },
                    { item -> onItemPicked(c, paragraphs, scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, item) },
                    { key, cat -> onCategoryChanged(c, key, cat) },
                    {
                        val ids = c.longTerm.mapNotNull { it.wordId }
                        navController.navigate(Screen.StudyWords.createRoute(ids))
                    },
                    Modifier.width(SIDE_PANEL_WIDTH.dp).fillMaxHeight(),
                )
            }
        } else {
            ArticleBody(
                paragraphs, c, selected.value, 18, Modifier.fillMaxSize(),
                { t, p -> onPlainLookupRequest(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p); setSheetOpen(sheetOpen, true) },
                { t -> onPlainMenuRequest(menuFor, t) },
            )
        }
        clipboardText.value?.let { text ->
            if (supportsClipboardWatch) {
                ClipboardPopup(
                    text,
                    clipboardLookupValue(clipboardLookup),
                    Modifier.align(Alignment.BottomEnd).padding(AppSpacing.base),
                    { onClipboardDismissed(selected, clipboardLookup, lookup, isLoading, sheetOpen); if (!wide) setSheetOpen(sheetOpen, true) },
                    { clipboardText.value = null },
                )
            }
        }
    }
}

/** The lookup sheet off desktop: the card for the selection (or the clipboard text) and its category row. */
@Composable
private fun LookupSheetContent(
    c: ArticleClassification,
    selected: MutableState<ReadingToken?>,
    clipboardText: MutableState<String?>,
    lookup: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
) {
    ReadingLookupCard(selected.value?.token?.surface ?: clipboardText.value ?: "", lookup.value, isLoading.value)
    val item = c.item(selected.value?.itemKey)
    if (item != null) {
        CategoryRow(item, remember(c, item) { { cat: ArticleWordCategory -> onCategoryChanged(c, item.key, cat) } })
    }
    Spacer(Modifier.size(AppSpacing.xxxl))
}

/** Applies the category picked in the long-press menu and closes the menu. */
private fun onCategoryPicked(
    c: ArticleClassification,
    item: ArticleWordItem,
    menuFor: MutableState<ReadingToken?>,
    category: ArticleWordCategory,
) {
    onCategoryChanged(c, item.key, category)
    setMenuFor(menuFor, null)
}

/**
 * Selects a token, marks its item as viewed, clears the old result and looks the token up in the
 * background; off desktop the lookup sheet opens at once and shows the loading state.
 */
private fun lookUp(
    scope: CoroutineScope,
    selected: MutableState<ReadingToken?>,
    viewedKeys: MutableState<Set<String>>,
    lookup: MutableState<WordLookupResult?>,
    isLoading: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    app: AppContainer,
    c: ArticleClassification,
    t: ReadingToken,
    p: Paragraph?,
) {
    setSelected(selected, t)
    t.itemKey?.let { viewedKeys.value = viewedKeys.value + it }
    setLookup(lookup, null)
    setLoading(isLoading, true)
    if (!isDesktop) setSheetOpen(sheetOpen, true)
    scope.launch {
        val result = lookupToken(app, c, t, p)
        if (selected.value == t) {
            setLookup(lookup, result)
            setLoading(isLoading, false)
        }
    }
}

private fun setMenuFor(state: MutableState<ReadingToken?>, t: ReadingToken?) {
    state.value = t
}

private fun setClipboardOn(state: MutableState<Boolean>, on: Boolean) {
    state.value = on
}

private fun setSelected(state: MutableState<ReadingToken?>, t: ReadingToken?) {
    state.value = t
}

private fun setLookup(state: MutableState<WordLookupResult?>, result: WordLookupResult?) {
    state.value = result
}

private fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun clipboardLookupValue(state: MutableState<WordLookupResult?>): WordLookupResult? = state.value

private fun isClipboardOn(state: MutableState<Boolean>): Boolean = state.value
