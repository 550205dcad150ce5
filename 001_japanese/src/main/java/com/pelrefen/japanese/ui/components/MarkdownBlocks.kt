/*
 * A small Markdown reader for AI answers and notes. parse turns the text into one block per line:
 * ATX headings (# to ######), bullets (-, *, + or •), horizontal rules (---, ***, ___), blank lines
 * (runs of them collapse into one) and paragraphs; code-fence lines are dropped and their content
 * kept as paragraphs. inline styles **bold**, __bold__, *italic* and `code` spans; a marker with no
 * closing partner stays as typed. plain gives the text with all markup removed, for one-line
 * previews.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

object MarkdownBlocks {

    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Bullet(val text: String) : Block
        data class Paragraph(val text: String) : Block
        data object Rule : Block
        data object Blank : Block
    }

    private val headingRegex = Regex("^(#{1,6})\\s+(.*?)\\s*(?:(?<=\\s)#+)?\\s*$")
    private val bulletRegex = Regex("^[-*+•]\\s+(.*)$")
    private val ruleRegex = Regex("^(?:-\\s*){3,}$|^(?:\\*\\s*){3,}$|^(?:_\\s*){3,}$")

    /** 按行拆成块；首尾空行去掉，连续空行合并为一个 [Block.Blank]。 */
    fun parse(raw: String): List<Block> {
        val blocks = ArrayList<Block>()
        for (rawLine in raw.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            val line = rawLine.trim()
            if (line.startsWith("```")) continue
            // The rule is tested before bullets, so "- - -" and "***" are rules, not bullets.
            val block = when {
                line.isEmpty() -> Block.Blank
                ruleRegex.matches(line) -> Block.Rule
                else -> headingRegex.matchEntire(line)?.let { Block.Heading(it.groupValues[1].length, it.groupValues[2]) }
                    ?: bulletRegex.matchEntire(line)?.let { Block.Bullet(it.groupValues[1].trim()) }
                    ?: Block.Paragraph(line)
            }
            if (block == Block.Blank && (blocks.isEmpty() || blocks.last() == Block.Blank)) continue
            blocks += block
        }
        if (blocks.lastOrNull() == Block.Blank) blocks.removeAt(blocks.lastIndex)
        return blocks
    }

    /** 行内格式：**粗体**、__粗体__、*斜体*、`代码`；无配对的标记按原样保留。 */
    fun inline(text: String): AnnotatedString = buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            val marker = when {
                text.startsWith("**", i) -> "**"
                text.startsWith("__", i) -> "__"
                text[i] == '`' -> "`"
                text[i] == '*' -> "*"
                else -> null
            }
            if (marker != null) {
                val end = text.indexOf(marker, i + marker.length)
                val inner = if (end > i + marker.length) text.substring(i + marker.length, end) else ""
                // Content that starts or ends with a space is not a span ("2 * 3 * 4" stays as is).
                if (inner.isNotEmpty() && !inner.first().isWhitespace() && !inner.last().isWhitespace()) {
                    when (marker) {
                        "`" -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(inner) }
                        "*" -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(inner)) }
                        else -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inline(inner)) }
                    }
                    i = end + marker.length
                    continue
                }
            }
            append(text[i])
            i++
        }
    }

    /** 去掉全部标记的纯文本（单行预览用），各块以空格相连。 */
    fun plain(raw: String): String =
        parse(raw).mapNotNull { block ->
            when (block) {
                is Block.Heading -> inline(block.text).text
                is Block.Bullet -> inline(block.text).text
                is Block.Paragraph -> inline(block.text).text
                Block.Rule, Block.Blank -> null
            }
        }.joinToString(" ")
}
