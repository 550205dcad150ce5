/*
 * Supplies the shared pieces of the listen-along screen: a cover, level and filter pills, a thin
 * progress bar, and subtitle rendering. The cover prefers editorial artwork, then a remote bitmap
 * cached per url, then a title strip or a placeholder icon. Subtitle text flows through
 * RubyFlowLayout, which wraps children by width and bottom-aligns each row. Inside it, RubyCell
 * stacks furigana over base text and can reserve a blank ruby row so bases line up. SubtitleLine
 * chooses tokens, then fallback segments, then plain text, and decides once per line whether ruby
 * space is reserved. formatDuration and shouldShowMissingTranslationNote are plain functions that
 * can be called outside composition.
 */
package com.pelrefen.japanese.ui.listen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.data.listen.RubySegment
import com.pelrefen.japanese.data.listen.TimedLine
import com.pelrefen.japanese.data.listen.hasAnyTranslation
import com.pelrefen.japanese.platform.EditorialArtwork
import com.pelrefen.japanese.platform.editorialPainter
import com.pelrefen.japanese.platform.loadRemoteImageBitmap
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 共读页复用的组件: 封面/等级徽标/筛选胶囊、
 * 字幕行(假名、当前 token 高亮)、细进度条、流式换行。
 */

/** 封面位图缓存 (按 url), 二次进入直接命中。 */
private val coverCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Runs on the IO dispatcher and returns early on a cache hit. Only non-null bitmaps are stored, so
 * a url whose load failed is tried again the next time it is requested.
 */
private suspend fun loadRemoteImage(url: String): ImageBitmap? =
    withContext(Dispatchers.IO) {
        coverCache[url]?.let { return@withContext it }
        val bmp = loadRemoteImageBitmap(url, 8000)
        if (bmp != null) coverCache[url] = bmp
        bmp
    }

/** 封面: 默认 4:3 比例、圆角; 优先编辑封面, 其次异步加载的远程图, 再退化为标题条或占位图标。 */
@Composable
fun ListenCover(
    url: String?,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 4f / 3f,
    cornerRadius: Dp = AppRadius.sm,
    title: String? = null,
    artwork: EditorialArtwork? = null,
) {
    // Editorial artwork wins outright: when it is present, the effect below never loads the url.
    val artworkPainter = artwork?.let { editorialPainter(it) }
    // Keyed on url, so a new url resets the bitmap to null and the previous cover is not shown
    // while the new one loads.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Re-runs when url or artwork changes. A null url leaves image null, which lets the title or
    // icon branch take over.
    LaunchedEffect(url, artwork) {
        if (artwork == null) {
            image = url?.let { loadRemoteImage(it) }
        }
    }
    Box(
        modifier = modifier
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(cornerRadius))
            .background(AppColors.bgInset)
            .border(0.5.dp, AppColors.border, RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets the priority. If a url is given, the bitmap is still null and the
        // title is blank, no branch matches and only the inset background and border show. The
        // icon appears only when url is null.
        when {
            artworkPainter != null ->
                Image(artworkPainter, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

            image != null ->
                Image(image!!, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)

            // Title strip: an 8dp tinted bar on the left, then the title in up to five lines with
            // an ellipsis, followed by a fixed caption.
            !title.isNullOrBlank() -> Row(Modifier.fillMaxSize()) {
                Box(Modifier.width(8.dp).fillMaxHeight()
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)))
                Column(
                    Modifier.weight(1f).padding(12.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = title,
                        style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis, maxLines = 5,
                    )
                    Text("示例学堂 · 共读", style = AppFont.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            url == null -> Icon(
                Icons.Filled.Image, null, Modifier.size(22.dp), tint = AppColors.textPlaceholder,
            )
        }
    }
}

/** 等级徽标胶囊 (N1 红 / N2 紫 / N3 橙 / N4 蓝 / N5 绿, 其他用次要文字色)。 */
@Composable
fun LevelBadge(level: String, modifier: Modifier = Modifier) {
    // Matching is done on the uppercased text, so "n3" gets the same color as "N3" and is
    // displayed as "N3".
    val upper = level.uppercase()
    val color = when (upper) {
        "N1" -> Color(0xFFEF4444)
        "N2" -> Color(0xFF8B5CF6)
        "N3" -> Color(0xFFF59E0B)
        "N4" -> Color(0xFF3B5BDB)
        "N5" -> Color(0xFF34D399)
        else -> AppColors.textSecondary
    }
    // The pill background is the badge color at 14% alpha, so the text and its background stay in
    // one hue.
    Text(
        text = upper,
        modifier = modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** 筛选胶囊, 选中态用品牌浅底。 */
@Composable
fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected state changes background, border width, border color, text color and weight
    // together. clickable comes before padding, so the whole padded pill is the tap target.
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) AppColors.primaryLight else AppColors.bgCard)
            .border(
                width = if (selected) 1.dp else 0.5.dp,
                color = if (selected) AppColors.primary.copy(alpha = 0.35f) else AppColors.border,
                shape = CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        color = if (selected) AppColors.primaryText else AppColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
    )
}

/** 细进度条 (3dp), percent 取 0..1。 */
@Composable
fun ThinProgressBar(percent: Double, modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(CircleShape)
            .background(AppColors.bgInset),
    ) {
        // The fraction is clamped to 0..1 before use. So 1.5 draws a full bar, -0.2 draws an empty
        // one, and 0.25 fills a quarter of the track.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(percent.coerceIn(0.0, 1.0).toFloat())
                .clip(CircleShape)
                .background(AppColors.primary),
        )
    }
}

/**
 * 流式换行布局。
 * 按可用宽度换行, 行高随该行最高子项对齐底边。
 */
@Composable
fun RubyFlowLayout(
    modifier: Modifier = Modifier,
    lineSpacing: Dp = 6.dp,
    content: @Composable () -> Unit,
) {
    // Remembered per lineSpacing, so the measure policy is rebuilt only when the spacing changes.
    val policy = remember(lineSpacing) {
        MeasurePolicy { measurables, constraints ->
            val maxWidth = constraints.maxWidth
            val placeables = measurables.map {
                // Children are measured with unbounded constraints so each keeps its natural
                // width. A child wider than the row still gets a row of its own, because the break
                // test needs the current row to be non-empty.
                it.measure(Constraints())
            }
            val spacingPx = lineSpacing.roundToPx()
            // Rows hold child indices, so heights and positions are looked up in the single
            // placeables list.
            val rows = mutableListOf<MutableList<Int>>()
            var current = mutableListOf<Int>()
            var currentWidth = 0
            // Greedy fill: a child starts a new row only when adding it would exceed maxWidth.
            // With maxWidth 100 and widths 40, 50, 30: 40+50=90 fits, but 90+30=120 does not, so
            // the rows are [0,1] and [2].
            placeables.forEachIndexed { index, p ->
                if (current.isNotEmpty() && currentWidth + p.width > maxWidth) {
                    rows += current
                    current = mutableListOf()
                    currentWidth = 0
                }
                current += index
                currentWidth += p.width
            }
            // Flushes the last open row. With no children, rows stays empty.
            if (current.isNotEmpty()) rows += current

            val rowHeights = rows.map { row -> row.maxOf { placeables[it].height } }
            // Spacing goes only between rows: heights 30 and 20 with 6px spacing give 56. With
            // zero rows the gap count is clamped to 0, so the height is 0 rather than -6.
            val totalHeight = rowHeights.sum() + spacingPx * (rows.size - 1).coerceAtLeast(0)

            // The layout always reports the full maxWidth as its width, whatever the widest row
            // measures.
            layout(maxWidth, totalHeight) {
                var y = 0
                rows.forEachIndexed { rowIndex, row ->
                    val rowHeight = rowHeights[rowIndex]
                    var x = 0
                    // The offset rowHeight - p.height pushes shorter children down. In a 30px row,
                    // a 20px child is placed 10px below the row top, so all bottoms meet.
                    row.forEach { idx ->
                        val p = placeables[idx]
                        // 底边对齐: 假名短的 token 把基字压在 base line 上。
                        p.placeRelative(x, y + (rowHeight - p.height))
                        x += p.width
                    }
                    // Spacing is added after every row, including the last. After the last row, y
                    // is not read again.
                    y += rowHeight + spacingPx
                }
            }
        }
    }
    Layout(modifier = modifier, content = content, measurePolicy = policy)
}

/**
 * 单个 ruby 片段 (假名叠在基字上的 [Column]; 注音字号为 baseSize*0.45, 不小于 9, 开关关闭
 * 且不需要占位时只留基字)。[reservesRuby] 给无振假名片段留同高占位, 保证同行基字底线齐。
 * [RubyText] 转发到这里, token 对齐行 / 流式行也复用它, 保证各处注音观感一致。
 */
@Composable
private fun RubyCell(
    seg: RubySegment,
    baseSize: Int,
    showRuby: Boolean,
    reservesRuby: Boolean,
    color: Color,
) {
    // Example: baseSize 18 gives 8.1, which is raised to 9; baseSize 24 gives 10.8.
    val rubySize = (baseSize * 0.45f).coerceAtLeast(9f)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Ruby shows only when the switch is on and the segment has a reading. The blank
        // placeholder uses the same font size, so it takes the same height as a real ruby row.
        if (showRuby && seg.ruby != null) {
            Text(
                text = seg.ruby,
                color = color.copy(alpha = 0.75f),
                fontSize = rubySize.sp,
                maxLines = 1,
            )
        } else if (reservesRuby) {
            // 不显示, 但占位一行与同行他段对齐
            Text(
                text = " ",
                fontSize = rubySize.sp,
                maxLines = 1,
            )
        }
        // The base text is always drawn, whatever the ruby settings, so the cell is never empty.
        Text(
            text = seg.base,
            color = color,
            fontSize = baseSize.sp,
        )
    }
}

/** 单个假名片段的语法糖, 转发 [RubyCell]。 */
@Composable
fun RubyText(
    segment: RubySegment,
    fontSize: Int,
    showRuby: Boolean,
    color: Color,
    /** 同行是否有任何片段带 ruby (决定本行是否给无 ruby 的基字留占位以对齐)。 */
    reservesRuby: Boolean = showRuby,
) = RubyCell(segment, fontSize, showRuby, reservesRuby, color)

/**
 * 字幕行: token 对齐的假名 + 译文。
 *
 * 优先用 [TimedLine.tokens] 渲染 —— 每个 token 的 ruby 片段在同一个 Row 里横排
 * (每个片段是假名叠基字的 Column), 多个 token 依次排进 [RubyFlowLayout]。假名一定
 * 落在它所属基字的正上方。无 token 时退化为 [TimedLine.fallbackSegments],
 * 再退化为整行纯文本。
 *
 * [onClick] 点击行回调; [onLongClick] 长按行回调, 两者都经 combinedClickable 处理。
 */
@Composable
fun SubtitleLine(
    line: TimedLine,
    isActive: Boolean,
    activeTokenIndex: Int?,
    showFurigana: Boolean,
    showTranslation: Boolean,
    fontSize: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    // The active line uses primary text; other lines use secondary.
    val baseColor = if (isActive) AppColors.textPrimary else AppColors.textSecondary
    // 同行有无 ruby 决定无标注片段的占位 (保基字底线齐)。
    val reservesRuby = showFurigana && if (line.tokens.isNotEmpty()) {
        // With tokens, the check uses each token's hasRuby; otherwise, any fallback segment that
        // has a reading counts. When furigana is off this is false, so every cell shows base text
        // only, with no placeholder row.
        line.tokens.any { it.hasRuby }
    } else {
        line.fallbackSegments.any { it.ruby != null }
    }
    // onLongClick is passed as given; when it is null, only taps are handled.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(if (isActive) AppColors.primaryLight else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
    ) {
        when {
            // Both flow branches use 28% of the font size as row spacing in dp; for example, size
            // 18 gives about 5dp.
            line.tokens.isNotEmpty() -> RubyFlowLayout(
                lineSpacing = (fontSize * 0.28f).dp,
            ) {
                // Each token is one flow child, so a token never breaks across rows. Its segments
                // share a bottom-aligned Row, which keeps each reading over its own base.
                line.tokens.forEach { tok ->
                    val isActiveTok = activeTokenIndex == tok.index
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                if (isActiveTok) AppColors.primary.copy(alpha = 0.18f)
                                else Color.Transparent,
                            )
                            .padding(horizontal = 1.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        tok.segments.forEach { seg ->
                            RubyCell(
                                seg, fontSize, showFurigana, reservesRuby,
                                if (isActiveTok) AppColors.primaryDark else baseColor,
                            )
                        }
                    }
                }
            }

            // Each segment produced by the split is its own flow child. Three unannotated
            // characters become three wrap points, while an annotated segment stays a single
            // child.
            line.fallbackSegments.isNotEmpty() -> RubyFlowLayout(
                lineSpacing = (fontSize * 0.28f).dp,
            ) {
                // 无注音的片段拆成单字以便逐字换行; 带注音的片段保持整体。
                line.fallbackSegments.flatMap { seg ->
                    if (seg.ruby != null) listOf(seg)
                    else seg.base.map { RubySegment(base = it.toString(), ruby = null) }
                }.forEach { seg ->
                    RubyCell(seg, fontSize, showFurigana, reservesRuby, baseColor)
                }
            }

            else -> Text(line.text, color = baseColor, fontSize = fontSize.sp)
        }

        // The translation is 80% of the text size but at least 12. Size 14 gives 12 rather than
        // 11.2; size 20 gives 16.
        if (showTranslation) {
            // 无译文时不渲染译文行; 整章都没有译文时由 [MissingTranslationNote] 提示。
            line.translation?.takeIf { it.isNotEmpty() }?.let { translation ->
                Text(
                    text = translation,
                    color = AppColors.textSecondary,
                    fontSize = (fontSize * 0.8f).coerceAtLeast(12f).sp,
                )
            }
        }
    }
}

/** 把秒数格式化为 `m:ss` 或 `h:mm:ss`。 */
fun formatDuration(seconds: Double): String {
    // NaN, infinities and negative values all print as 0:00.
    if (!seconds.isFinite() || seconds < 0) return "0:00"
    // toInt truncates, so 59.9 seconds shows 0:59.
    val total = seconds.toInt()
    // Example: 3725 seconds gives h=1, m=2, s=5 and prints 1:02:05, while 125 gives 2:05. Minutes
    // are zero-padded only when an hour part is present.
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s)
    else "%d:%02d".format(m, s)
}

/**
 * 决定是否展示"本篇暂无中文译文"说明 (纯函数; 整章是否有译文由
 * [hasAnyTranslation] 判断)。
 *
 * 仅当开关开着、有字幕行**且**整章一句译文都没有才提示: 个别行缺译文时
 * 沿用逐行留白, 不整章提示。
 */
fun shouldShowMissingTranslationNote(
    lines: List<TimedLine>,
    showTranslation: Boolean,
): Boolean = showTranslation && lines.isNotEmpty() && !lines.hasAnyTranslation

/** 淡显说明: 译文开着但本章没有任何译文时显示的一行小字。 */
@Composable
fun MissingTranslationNote(modifier: Modifier = Modifier) {
    // The test tag lets UI tests find the note. The icon and text share the placeholder color so
    // the note stays faint.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm)
            .testTag("listen.noTranslationNote"),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AppColors.textPlaceholder,
        )
        Text(
            text = "本篇暂无中文译文，原文和注音不受影响",
            color = AppColors.textPlaceholder,
            fontSize = 12.sp,
        )
    }
}
