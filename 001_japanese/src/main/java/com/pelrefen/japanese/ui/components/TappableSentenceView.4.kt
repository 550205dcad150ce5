/*
 * Renders one externally looked-up word as a sequence of rows: an optional origin badge, the word
 * with its kana and romaji, a divider, the part of speech with its main meaning, any extra
 * meanings, and a pill naming the source. The composable emits these children with no container of
 * its own, so the caller's layout decides how they stack and space.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.service.DeinflectOrigin
import com.pelrefen.japanese.service.ExternalLookupWord
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Card for a word found by external lookup, with its origin badge, reading, part of speech,
// meanings and source label.
@Composable
private fun ExternalWordCard(word: ExternalLookupWord, origin: DeinflectOrigin?) {
    // The badge appears only when an origin is passed, and it also receives the display word.
    if (origin != null) OriginBadge(origin, word.displayWord)
    Row(verticalAlignment = Alignment.Bottom) {
        Text(word.displayWord, color = MaterialTheme.colorScheme.onSurface, style = AppFont.jpTitle)
        Spacer(Modifier.width(AppSpacing.md))
        Column {
            Text(word.kana, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.body)
            // takeIf turns a blank romaji into null, so both null and whitespace-only values skip
            // the caption line.
            word.romaji?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = AppColors.textPlaceholder, style = AppFont.caption)
            }
        }
    }
    HorizontalDivider()
    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // A blank or missing part of speech drops the badge, but the primary meaning is always
        // shown.
        word.partOfSpeech?.takeIf { it.isNotBlank() }?.let { SoftBadge(it) }
        Text(word.primaryMeaning, color = MaterialTheme.colorScheme.onSurface, style = AppFont.body.copy(fontSize = 17.sp))
    }
    // Extra meanings are joined with a full-width comma, so ["a", "b"] becomes "a，b". An empty
    // list renders no line at all.
    if (word.extraMeanings.isNotEmpty()) {
        Text(word.extraMeanings.joinToString("，"), color = MaterialTheme.colorScheme.onSurfaceVariant,
             style = AppFont.body.copy(fontSize = 15.sp))
    }
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(AppRadius.full))
            .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(Icons.Filled.Info, null, modifier = Modifier.size(12.dp), tint = AppColors.textPlaceholder)
        // Only the exact source string "builtin" gets the 词库 label, and any other value falls
        // through to 在线补充.
        Text(if (word.source == "builtin") "词库" else "在线补充",
             color = AppColors.textPlaceholder, style = AppFont.badge)
    }
}
