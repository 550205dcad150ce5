/*
 * Draws the ask-history list inside an existing column, with one row per saved answer showing its
 * question title and a one-line preview of the answer. Tapping the row hands that answer to
 * onOpen. The bookmark button only writes the answer into the shared confirm state, so the caller
 * decides what confirmation to show before anything is added.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.ui.components.MarkdownBlocks
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/// 历史记录行：问题 + 摘要，点整行打开该条记录；右侧按钮先弹出确认。
@Composable
private fun ColumnScope.HistoryRows(
    items: List<AskAnswer>,
    onOpen: (AskAnswer) -> Unit,
    confirm: MutableState<AskAnswer?>,
) {
    // An empty list draws nothing, not even a divider.
    items.forEachIndexed { index, answer ->
        val tap = remember(onOpen, answer) { { onOpen(answer) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = tap)
                .padding(vertical = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column whatever width the button and chevron leave, so long
            // titles are cut at one line instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // 语体对比题存的 question 是内部模板，历史行只显示原词，其它题目原样。
                val rowTitle = if (StyleContrastTemplate.isStyleContrastQuestion(answer.question)) {
                    "语体对比：${StyleContrastTemplate.inputOf(answer.question)}"
                } else answer.question.orEmpty()
                Text(
                    text = rowTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
                // A null answer becomes an empty string before MarkdownBlocks.plain converts it
                // for this single-line preview.
                Text(
                    text = MarkdownBlocks.plain(answer.answer.orEmpty()),
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            // This only records the pending answer in confirm; the caller reads that state to show
            // the confirmation.
            val confirmTap = remember(answer) { { confirm.value = answer } }
            TextButton(
                onClick = confirmTap,
            ) {
                Icon(Icons.Default.BookmarkAdd, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text("加入本子", fontSize = 13.sp)
            }
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = AppColors.textPlaceholder,
                modifier = Modifier.size(16.dp),
            )
        }
        // Dividers go only between rows: with three items, they appear after index 0 and 1 but not
        // after index 2.
        if (index < items.size - 1) {
            HorizontalDivider()
        }
    }
}
