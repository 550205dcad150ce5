/*
 * Draws one section of article words: a header, then one tappable row per item that hands that
 * item to onPick, with no state kept between calls. Each row puts the headword first, then a
 * one-line meaning that fills the remaining width, then an optional repeat badge.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// A titled list of article words, each row with its kanji or kana, meaning and a count.

@Composable
private fun PanelList(
    title: String,
    items: List<ArticleWordItem>,
    onPick: (ArticleWordItem) -> Unit,
) {
    // An empty list returns before the title is drawn, so an empty section leaves no header
    // behind.
    if (items.isEmpty()) return
    Text(
        title,
        style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = AppSpacing.base, vertical = AppSpacing.sm),
    )
    // clickable comes before padding in the chain, so the whole padded row, not just its text,
    // takes the tap.
    items.forEach { it ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(it) }
                .padding(horizontal = AppSpacing.base, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back from kanji to kana, then to the raw surface when word is null or has
            // neither; the 140dp cap keeps long headwords from crowding out the meaning.
            Text(
                text = it.word?.kanji ?: it.word?.kana ?: it.surface,
                style = AppFont.jpBody,
                modifier = Modifier.widthIn(max = 140.dp),
            )
            Spacer(Modifier.width(AppSpacing.sm))
            // weight(1f) lets the meaning absorb the leftover width, which keeps the badge pinned
            // to the row's end.
            Text(
                it.word?.primaryMeaning ?: "",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Only repeated words get a badge: 3 occurrences show "×3", while 1 shows nothing.
            if (it.occurrences > 1) {
                Text(
                    "×${it.occurrences}",
                    style = AppFont.badge,
                    color = AppColors.textPlaceholder,
                )
            }
        }
    }
}
