/*
 * Builds the reading screen for a classified article: a top bar, a colour legend, and a scrollable
 * body of paragraphs. splitParagraphs groups the article's tokens into paragraphs by finding
 * newlines in the text between neighbouring tokens. ArticleBody shows one ReadingParagraph per
 * paragraph and passes down the selected token's range for highlighting. Clicks report both the
 * tapped token and its paragraph; long clicks report only the token.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppShape
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun ReadingTopBar(navController: NavController, c: ArticleClassification, viewed: Int, total: Int = 0) {
    androidx.compose.material3.TopAppBar(
        title = {
            val familiar = ArticleDifficulty.familiarRate(c.totalTokens, total)
            val grade = ArticleDifficulty.grade(familiar)
            Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                Text(c.summary, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                Text(
                    "${grade.letter}级 · 已浏览 $viewed/${c.totalTokens}",
                    style = AppFont.caption,
                    color = androidx.compose.ui.graphics.lerp(AppColors.primary, androidx.compose.ui.graphics.Color.Black, 0.2f)
                )
            }
        },
        navigationIcon = {
            androidx.compose.material3.IconButton(onClick = { navController.popBackStack() }) {
                androidx.compose.material3.Icon(
                    androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回"
                )
            }
        }
    )
}

/** 段落：tokens + 原文，正文分隔用。 */
private data class Paragraph(val tokens: List<ReadingToken>, val text: String, val startOffset: Int)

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
        // A newline in the gap closes the open paragraph. The paragraph runs from curStart to
        // prevEnd, so the whitespace between paragraphs belongs to neither. If no tokens are
        // collected yet, leading newlines make no empty paragraph. Example: for "AB\nC" with
        // tokens at 0, 1 and 3, the gap before C is "\n". "AB" is committed with offset 0, and C
        // starts a new paragraph at 3.
        if (gap.contains('\n') && cur.isNotEmpty()) {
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
                onClick = remember(onClick, p) { { rt -> onClick(rt, p) } },
                onLongClick = onLongClick,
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

@Composable
private fun Legend() {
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
