/*
 * Renders the list of earlier questions as a card of tappable rows, plus a small rounded text
 * badge helper. Tapping a row passes its AskAnswer to onOpen. Long-pressing stores it in local
 * state, which opens a dialog whose confirm button passes it to onDelete. The caller owns the
 * list, so a deleted entry vanishes only when the caller supplies a new list.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.AskAnswer
import com.pelrefen.japanese.ui.exam.ExamCardDivider
import com.pelrefen.japanese.ui.exam.ExamRowsCard
import com.pelrefen.japanese.ui.exam.ExamSectionTitle
import com.pelrefen.japanese.ui.exam.ExamSubjectRow
import com.pelrefen.japanese.ui.theme.AppSpacing
import com.pelrefen.japanese.ui.theme.Coral

/**
 * Draws white 12sp text centered in a fixed 24dp square filled with the given color, with 6dp
 * rounded corners.
 */
@Composable
private fun BubbleTag(text: String, color: Color) {
    Box(
        Modifier
            .size(24.dp)
            .background(color, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 12.sp) }
}

@Composable
private fun History(items: List<AskAnswer>, onOpen: (AskAnswer) -> Unit, onDelete: (AskAnswer) -> Unit) {
    // An empty list draws nothing at all, not even the section title.
    if (items.isEmpty()) return
    // 长按历史条目弹出删除确认
    var confirm by remember { mutableStateOf<AskAnswer?>(null) }
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        ExamSectionTitle("问过的")
        ExamRowsCard {
            // A divider is drawn only before rows after the first, so n items give n-1 dividers.
            items.forEachIndexed { index, a ->
                if (index > 0) ExamCardDivider(AppSpacing.cardPadding)
                // If the question is blank, the title is the first 24 answer characters and the
                // subtitle is empty; otherwise the subtitle previews up to 40 answer characters.
                ExamSubjectRow(
                    icon = Icons.Outlined.ChatBubble,
                    iconTint = Coral,
                    title = a.question.ifBlank { a.answer.take(24) },
                    subtitle = if (a.question.isNotBlank()) a.answer.take(40) else "",
                    onClick = { onOpen(a) },
                    onLongClick = { confirm = a },
                )
            }
        }
    }
    // The dialog appears whenever confirm is non-null. Every button and dismissal resets confirm
    // to null to close it, and only the confirm button calls onDelete first.
    confirm?.let { target ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = { onDelete(target); confirm = null }) {
                    Text("删除", color = Coral)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("取消") }
            },
            title = { Text("删除这条提问记录？") },
        )
    }
}
