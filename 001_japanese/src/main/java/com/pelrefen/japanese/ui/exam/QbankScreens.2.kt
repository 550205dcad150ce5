/*
 * Renders one question-bank list row for the exam screens, turning a QbankBankCard's nullable
 * total, subtitle, progress and done fields into a title line, an optional caption, a progress bar
 * and a status line, with taps anywhere on the row forwarded to the caller's onClick.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.QbankBankCard
import com.pelrefen.japanese.ui.listen.ThinProgressBar
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing
import kotlin.ranges.coerceIn

// One clickable question-bank card: title, question count, optional subtitle,
// progress bar and status line.
@Composable
private fun BankRow(bank: QbankBankCard, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding lies inside the tap target and taps
    // on that spacing still fire onClick.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bank.displayName, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
            // The weighted spacer takes all leftover width, pushing the count and chevron to the
            // right edge whatever the title length.
            Spacer(Modifier.weight(1f))
            // A null total shows as "0 题" rather than hiding the count.
            Text(
                (bank.total ?: 0).toString() + " 题",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The chevron has no content description because the whole row is the click target.
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = AppColors.textPlaceholder
            )
        }
        // Null and empty subtitles both skip the Text, so spacedBy adds no extra 6.dp gap.
        bank.subtitle?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // progress is a percentage; the bar takes a 0..1 fraction
        ThinProgressBar(((bank.progress ?: 0.0) / 100).coerceIn(0.0, 1.0))
        // The status depends on done, not progress: with done null or 0 it shows "还没开始" even if
        // progress is nonzero, while done = 3 shows the mastery line ending in "已做 3".
        Text(
            if ((bank.done ?: 0) > 0) "掌握 ${bank.progressPct}% · 已做 ${bank.done}" else "还没开始",
            fontSize = 11.sp,
            color = AppColors.textPlaceholder
        )
    }
}
