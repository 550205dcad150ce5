/*
 * Renders a markdown string as a vertical stack of composables. The string is parsed into a block
 * list once per distinct value, then each block kind is mapped to its own widget. Heading, bullet
 * and paragraph text goes through MarkdownBlocks.inline for inline formatting, while Rule and
 * Blank carry no text.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppFont

/**
 * Hiển thị văn bản Markdown đơn giản: tách nội dung thành các khối (tiêu đề,
 * gạch đầu dòng, đường kẻ, dòng trống, đoạn văn) qua [MarkdownBlocks] rồi
 * hiển thị từng khối theo cột.
 */
@Composable
fun MarkdownText(
    raw: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppFont.body,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Keyed on raw, so a recomposition with the same string reuses the parsed list and parsing
    // reruns only when the text changes.
    val blocks = remember(raw) { MarkdownBlocks.parse(raw) }
    // Read once outside the loop and used only for the bullet dot, so item text keeps the caller's
    // color.
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier) {
        // The 4.dp gap is added before every block except the first, whatever its kind. A Blank
        // between two paragraphs therefore gives 4 + 2 + 4 = 10.dp of space.
        blocks.forEachIndexed { index, block ->
            // Mỗi khối sau khối đầu tiên cách khối trước một khoảng 4.dp.
            if (index > 0) Spacer(Modifier.height(4.dp))
            // Heading's extra 4.dp top padding stacks with the gap, so a heading sits 8.dp below
            // the previous block, or 4.dp if it comes first.
            when (block) {
                is MarkdownBlocks.Block.Heading -> Text(
                    text = MarkdownBlocks.inline(block.text),
                    modifier = Modifier
                        .padding(top = 4.dp),
                    color = color,
                    style = style.copy(
                        // Tiêu đề cấp 1–2 dùng cỡ 17sp, các cấp còn lại 15sp.
                        fontSize = if (block.level <= 2) 17.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp,
                    ),
                )
                // The 2.dp vertical padding adds to the shared gap, leaving 6.dp above the line.
                MarkdownBlocks.Block.Rule -> HorizontalDivider(
                    modifier = Modifier.padding(vertical = 2.dp),
                )
                is MarkdownBlocks.Block.Bullet -> Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Dấu "•" dùng màu phụ, nội dung dùng màu chính.
                    Text(
                        text = "•",
                        color = secondary,
                        style = style,
                    )
                    Spacer(Modifier.width(8.dp))
                    // With top alignment, the dot lines up with the first line when long item text
                    // wraps.
                    Text(
                        text = MarkdownBlocks.inline(block.text),
                        color = color,
                        style = style,
                    )
                }
                // Adds height only, so an empty line shows as a slightly larger gap, not a full
                // text line.
                MarkdownBlocks.Block.Blank -> Spacer(Modifier.height(2.dp))
                is MarkdownBlocks.Block.Paragraph -> Text(
                    text = MarkdownBlocks.inline(block.text),
                    color = color,
                    style = style,
                )
            }
        }
    }
}
