/*
 * Renders the detail card for a word found in the built-in dictionary. It shows an optional origin
 * badge, the headword with its kana and romaji, the part of speech with the primary meaning, any
 * further meanings, and a JLPT level badge. Everything is read from a WordLookupResult.Builtin and
 * its detail. The card has no container of its own, so its pieces stack inside whatever layout the
 * caller provides.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun BuiltinWordCard(result: WordLookupResult.Builtin) {
    val detail = result.detail
    val word = detail.word
    val origin = result.origin
    // The badge appears only when origin is non-null. It is labelled with the same headword as the
    // title, with kanji falling back to kana.
    if (origin != null) OriginBadge(origin, word.kanji ?: word.kana)

    // Bottom alignment lines up the large title with the lower edge of the kana and romaji column.
    Row(verticalAlignment = Alignment.Bottom) {
        // A word without kanji shows its kana both here and again below.
        Text(word.kanji ?: word.kana, style = AppFont.jpTitle, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.width(AppSpacing.md))
        Column {
            Text(word.kana, style = AppFont.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(word.romaji, style = AppFont.caption, color = AppColors.textPlaceholder)
        }
    }

    HorizontalDivider()

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        SoftBadge(word.partOfSpeech)
        Text(word.primaryMeaning, style = AppFont.body.copy(fontSize = 17.sp), color = MaterialTheme.colorScheme.onSurface)
    }

    // Non-primary meanings, joined with a full-width comma
    val extra = detail.meanings.filterNot { it.isPrimary }.map { it.meaning }
    if (extra.isNotEmpty()) {
        // For example, meanings A (primary), B and C give "B，C". Nothing is shown when every
        // meaning is primary or the list is empty.
        Text(extra.joinToString("\uff0c"), style = AppFont.body.copy(fontSize = 15.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // Both the label and the colour come from word.jlptLevel.
    LevelSoftBadge(JLPTLevel.displayName(word.jlptLevel), AppColors.jlptColor(word.jlptLevel))
}
