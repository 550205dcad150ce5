/*
 * Renders one question of a reviewed exam paper as a collapsible card. A tappable header row shows
 * the number, the section and mondai labels, a one-line stem preview while collapsed, and a chip
 * for the answer state. When open, the card adds the question's shared passage from the review,
 * the full stem, images, a listening note, the numbered options marked for the correct and chosen
 * answers, a prompt for blank answers and the explanation. The open state is held by the caller
 * and changed only through onToggle.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankPaperReview
import com.pelrefen.japanese.data.exam.QbankQuestion
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The card keeps no state of its own: the caller owns open and flips it in onToggle, and r is used
 * only to look up the passage that q belongs to.
 */
@Composable
private fun ReviewQuestionCard(
    q: QbankQuestion,
    r: QbankPaperReview,
    open: Boolean,
    onToggle: () -> Unit,
) {
    ExamCard {
        // 题目题眼
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = q.no.toString(),
                modifier = Modifier.width(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text      = "${q.sectionLabelText} · ${q.mondaiLabelText}",
                    color     = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize  = 12.sp,
                )
                // 折叠时只显示一行题干预览，展开后在下方显示完整题干。
                if (!open) {
                    // The 【 and 】 brackets are stripped from the collapsed preview only, while the
                    // full stem below passes q.stemText to StemText unchanged.
                    Text(
                        text      = q.stemText.replace("【", "").replace("】", ""),
                        color     = MaterialTheme.colorScheme.onSurface,
                        fontSize  = 14.sp,
                        maxLines  = 1,
                    )
                }
            }
            // Any state other than "right" or "wrong", including "blank" or an unknown value,
            // falls into the 空 chip with neutral colours.
            val (label, c, bg) = when (q.state) {
                "right" -> Triple("对", AppColors.rateGood, AppColors.rateGoodBg)
                "wrong" -> Triple("错", AppColors.rateAgain, AppColors.rateAgainBg)
                else    -> Triple("空", AppColors.textSecondary, AppColors.bgInset)
            }
            StateChip(label, c, bg)
        }
        if (open) {
            Spacer(Modifier.height(AppSpacing.sm))
            // 题目所属的共享材料
            r.passageFor(q)?.let { p ->
                QbankPassageCard(p, true, {}, false, {})
            }
            StemText(q.stemText, 16)
            QbankImageStrip(q.imageList)
            if (q.isListening) {
                // A missing audioSeconds prints as 0 seconds rather than hiding the line.
                val s = "🎧 这是听力题 · ${q.audioSeconds ?: 0} 秒"
                Text(
                    text     = s,
                    color    = MaterialTheme.colorScheme.onSurfaceVariant,
                    style    = AppFont.caption,
                )
            }
            q.optionList.forEachIndexed { i, opt ->
                val ord = i + 1
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        text      = "$ord.",
                        color     = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize  = 14.sp,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text      = opt,
                        modifier  = Modifier.weight(1f),
                        color     = MaterialTheme.colorScheme.onSurface,
                        fontSize  = 14.sp,
                    )
                    if (ord == q.correctIndex) {
                        Text(
                            text      = "正确",
                            color     = AppColors.rateGood,
                            fontSize  = 11.sp,
                        )
                    }
                    // The 你选的 mark appears only on a wrong pick. When the chosen option is also
                    // the correct one, that row shows only 正确, so it never carries two marks.
                    if (q.chosenIndex == ord && q.correctIndex != ord) {
                        Text(
                            text      = "你选的",
                            color     = AppColors.rateAgain,
                            fontSize  = 11.sp,
                        )
                    }
                }
            }
            // This check matches "blank" exactly, but the chip treats any state other than right
            // or wrong as blank, so an unexpected state shows 空 without this prompt.
            if (q.state == "blank") {
                Text(
                    text      = "这题空着没答 —— 是不会，还是没时间轮到它？",
                    color     = MaterialTheme.colorScheme.onSurfaceVariant,
                    style     = AppFont.caption,
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = AppSpacing.sm))
            Text(
                text      = q.explanation?.ifEmpty { null } ?: "这题源站没给解析",
                color     = MaterialTheme.colorScheme.onSurface,
                fontSize  = 14.sp,
                lineHeight = 22.sp,
            )
        }
    }
}
