/*
 * Checks MarkdownBlocks on text shaped like an AI answer. parse turns lines into headings,
 * paragraphs, bullets, rules and blanks. inline removes the bold, italic and code markers and
 * records a span style for each. plain flattens a whole answer into one line of text. The answer
 * fixture covers two heading levels, both bullet markers, a rule and a double blank line.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.pelrefen.japanese.ui.components.MarkdownBlocks.Block
import kotlin.test.Test
import kotlin.test.assertEquals

class MarkdownBlocksTest {

    /** An AI answer as the ask screen receives it: heading, bold, bullets, a rule, blank lines. */
    private val answer = """
        ## 「〜ている」的用法

        **〜ている** 表示动作正在进行或状态持续。


        - 食べている：正在吃
        * 住んでいる：住着（状态）
        ---
        ### 注意
        *口语* 中常省略成 `〜てる`。
    """.trimIndent()

    @Test
    fun parsesAnswerIntoBlocks() {
        // Two blank lines in a row become a single Blank, and inline markers stay inside the
        // Paragraph text because only inline deals with them.
        assertEquals(
            listOf(
                Block.Heading(2, "「〜ている」的用法"),
                Block.Blank,
                Block.Paragraph("**〜ている** 表示动作正在进行或状态持续。"),
                Block.Blank,
                Block.Bullet("食べている：正在吃"),
                Block.Bullet("住んでいる：住着（状态）"),
                Block.Rule,
                Block.Heading(3, "注意"),
                Block.Paragraph("*口语* 中常省略成 `〜てる`。"),
            ),
            MarkdownBlocks.parse(answer),
        )
    }

    @Test
    fun dropsLeadingAndTrailingBlankLinesAndCodeFences() {
        // The fence lines disappear while the line between them is kept as a paragraph, and blank
        // lines at either end produce no Blank block.
        assertEquals(
            listOf(Block.Paragraph("行きます"), Block.Paragraph("行く")),
            MarkdownBlocks.parse("\n\n```\n行きます\n```\n行く\n\n"),
        )
        assertEquals(emptyList(), MarkdownBlocks.parse(""))
    }

    @Test
    fun inlineStripsMarkersAndStylesSpans() {
        val text = MarkdownBlocks.inline("**〜ている** 表示*持续*，口语 `〜てる`")
        assertEquals("〜ている 表示持续，口语 〜てる", text.text)
        val styles = text.spanStyles.map { Triple(it.start, it.end, it.item) }
        // One span per marker pair: bold covers 0 to 4 (the four characters of 〜ている once ** is
        // dropped), then italic, then monospace.
        assertEquals(3, styles.size)
        assertEquals(0 to 4, styles[0].first to styles[0].second)
        assertEquals(FontWeight.Bold, styles[0].third.fontWeight)
        assertEquals("持续", text.text.substring(styles[1].first, styles[1].second))
        assertEquals(FontStyle.Italic, styles[1].third.fontStyle)
        assertEquals("〜てる", text.text.substring(styles[2].first, styles[2].second))
        assertEquals(FontFamily.Monospace, styles[2].third.fontFamily)
    }

    @Test
    fun inlineKeepsUnpairedOrSpacedMarkers() {
        // A lone * with spaces around it, and a ** that is never closed, are both left as literal
        // text.
        assertEquals("2 * 3 = 6", MarkdownBlocks.inline("2 * 3 = 6").text)
        assertEquals("**未闭合", MarkdownBlocks.inline("**未闭合").text)
    }

    @Test
    fun plainGivesOneLinePreview() {
        // Block and inline markers are dropped and the blocks are joined with single spaces; the
        // rule and the blank lines add no text.
        assertEquals(
            "「〜ている」的用法 〜ている 表示动作正在进行或状态持续。 食べている：正在吃 住んでいる：住着（状态） 注意 口语 中常省略成 〜てる。",
            MarkdownBlocks.plain(answer),
        )
        assertEquals("敬体：行きます", MarkdownBlocks.plain("- 敬体：**行きます**"))
    }
}
