/*
 * Shows how an inflected token maps to its dictionary word, and builds a furigana layout for a
 * tokenized sentence. Tokens whose joined text is empty get a plain layout with one unreadable
 * segment each; all others go to the ruby builder.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.data.listen.RubySegment
import com.pelrefen.japanese.service.DeinflectOrigin
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// ── Private composables ──

@Composable
private fun OriginBadge(origin: DeinflectOrigin, dictionaryWord: String) {
    Surface {
        // The label reads the original token, an arrow, the dictionary word, then the reason in
        // parentheses.
        Text(
            "${origin.originalToken} → $dictionaryWord (${origin.reason})",
            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xs),
            color = AppColors.primary,
            style = AppFont.badge
        )
    }
}

// ── Furigana layout ──

private fun buildFuriganaLayout(tokens: List<SentenceToken>): FuriganaLayout {
    // Each token becomes one tap unit with a single segment and no reading.
    fun plain(tokens: List<SentenceToken>): FuriganaLayout =
        FuriganaLayout(
            tokens.map { FuriganaTapUnit(listOf(RubySegment.of(it.text, null)), it.text, it.start, it.isPunct) },
            false
        )

    // Joining with no separator makes this empty only when the list is empty or every token text
    // is empty.
    val surface = tokens.joinToString("") { it.text }
    if (surface.isEmpty()) return plain(tokens)

    // Reached only with at least one non-empty token text.
    return buildFuriganaLayoutWithRuby(tokens)
}
