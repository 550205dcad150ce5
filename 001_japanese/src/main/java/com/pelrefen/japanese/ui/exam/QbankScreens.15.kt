/*
 * Renders the due question banks as a list of tappable rows inside an enclosing column. Each row
 * shows a category-coloured stripe, the bank's name and meta label, and its due count. Tapping a
 * row hands the "qbank/start" route and a map of string parameters to nav, starting review mode
 * for that bank.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * One clickable row per due bank, with a divider between rows.
 */
@Composable
private fun ColumnScope.QbankReviewBanksRows(uiState: State<QbankReviewBanksUi>, nav: QbankNav) {
    // Reading uiState.value during composition ties these rows to the state, so a new bank list
    // recomposes them.
    val banks = uiState.value.banks
    banks.forEachIndexed { i, b ->
        Row(
            Modifier.fillMaxWidth()
                .clickable {
                    // All parameters are passed as strings. The integer flags map any nonzero
                    // value to "1", so canTyper = 2 is sent as "1" and only 0 gives "0".
                    nav(
                        "qbank/start", mapOf(
                            "mode" to "review",
                            "profession" to b.category,
                            "subject" to b.code,
                            "canTyper" to if (b.canTyper != 0) "1" else "0",
                            "canExplain" to if (b.canExplain != 0) "1" else "0"
                        )
                    )
                }
                .padding(vertical = AppSpacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // category 窄色条
            Box(Modifier.width(4.dp).height(32.dp).background(categoryTone(b.category), RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(AppSpacing.md))
            // weight(1f) gives the text column all width the other children leave, which keeps the
            // count, unit and chevron at the row's right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A bank with a null name shows its slug instead.
                Text(text = b.name ?: b.slug, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
                // The caption text comes from the state object's metaLabel for this bank.
                Text(text = uiState.value.metaLabel(b), style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A null due count is shown as 0.
            Text(text = (b.due ?: 0).toString(), color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(text = " 题", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = AppColors.textPlaceholder)
        }
        // The divider is drawn only between rows. With 3 banks, indices 0 and 1 get one and index
        // 2 does not, and an empty list draws nothing.
        if (i < uiState.value.banks.size - 1) HorizontalDivider()
    }
}
