/*
 * Renders two small pieces of reading-screen UI: a category dropdown for a tapped article word,
 * and a popup that summarises a clipboard lookup. The menu shows the word as a non-clickable
 * header, then hands the chosen category to onPick. The popup maps the lookup result to one
 * caption and calls onClose from its button. Neither function holds state, so the caller owns the
 * item, the result and what happens on pick or close.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.service.ArticleWordCategory
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.service.WordLookupResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Dropdown content: the word as a header, then one item per category.
@Composable
private fun ColumnScope.CategoryMenuContent(
    item: ArticleWordItem,
    onPick: (ArticleWordCategory) -> Unit,
) {
    // The safe call and the elvis operator fall back to the raw surface text when the item has no
    // word or the word's kanji is null.
    val kanji = item.word?.kanji ?: item.surface
    Text(
        kanji,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = AppColors.textPlaceholder,
        style = AppFont.jpBody,
    )
    // The items follow the enum's declaration order. A click only passes that category to onPick,
    // and this code never dismisses the menu itself.
    ArticleWordCategory.entries.forEach { cat ->
        DropdownMenuItem(
            text = { CategoryItemLabel(cat = cat, item = item) },
            onClick = { onPick(cat) },
        )
    }
}

// Popup content: the copied text, a one-line lookup summary and a close button.
@Composable
private fun ClipboardPopupContent(
    text: String,
    result: WordLookupResult?,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Giving the column weight 1 fills the width left after the fixed 24dp button, so long
        // text is cut off instead of pushing the button away.
        Column(modifier = Modifier.weight(1f)) {
            Text(text, style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium), maxLines = 1)
            // A null result means the lookup is still pending, so a loading caption shows. Builtin
            // and External results both render as kana, a dot, then the primary meaning.
            val sub = when (result) {
                null -> "查询中…"
                is WordLookupResult.Builtin -> result.detail.word.kana + " · " + result.detail.word.primaryMeaning
                is WordLookupResult.External -> result.word.kana + " · " + result.word.primaryMeaning
                is WordLookupResult.Particle -> result.particle.summary
                is WordLookupResult.NotFound -> "暂无释义"
            }
            Text(
                sub,
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
            )
        }
        IconButton(onClick = onClose, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(14.dp))
        }
    }
}
