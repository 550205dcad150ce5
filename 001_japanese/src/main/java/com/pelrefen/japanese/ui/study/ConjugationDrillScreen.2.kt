/*
 * Renders one ConjugationResult as a single Compose row of three weighted columns, reading only
 * the result's form, kanji, kana and rule explanation, so the row holds no state of its own.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.domain.algorithm.ConjugationResult
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Draws one conjugation row: the form name and meaning on the left,
// the kanji and kana in the middle, and the rule explanation on the right.
@Composable
private fun ConjugationRow(result: ConjugationResult) {
    // Every child carries a weight, and 0.3, 0.4 and 0.3 add up to 1, so the columns split the
    // full width 30/40/30.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The form's display name sits above its meaning hint, in a smaller, muted style.
        Column(modifier = Modifier.weight(0.3f)) {
            Text(
                text = result.form.displayName,
                color = AppColors.primary,
                style = AppFont.caption.copy(fontWeight = FontWeight.SemiBold)
            )
            Text(
                text = result.form.meaningHint,
                color = AppColors.textPlaceholder,
                style = AppFont.badge
            )
        }

        Column(
            modifier = Modifier.weight(0.4f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Kanji line is shown only when it differs from the kana reading
            val kanjiText = result.kanji?.takeIf { k -> k != result.kana }
            // For example, kanji "食べる" with kana "たべる" draws both lines, while a null kanji or a
            // kanji equal to the kana draws only the kana.
            if (kanjiText != null) {
                Text(
                    text = kanjiText,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium)
                )
            }
            // The dimmed color depends on result.kanji being non-null, not on whether the kanji
            // line was drawn, so a kanji equal to the kana still gives the muted kana.
            Text(
                text = result.kana,
                color = if (result.kanji != null)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else
                    MaterialTheme.colorScheme.onSurface,
                style = AppFont.jpBody.copy(fontSize = 14.sp)
            )
        }

        // With maxLines 2 and an ellipsis, a long explanation is cut off, which keeps the row's
        // height bounded.
        Text(
            text = result.ruleExplanation,
            modifier = Modifier.weight(0.3f),
            color = AppColors.textPlaceholder,
            style = AppFont.badge,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
