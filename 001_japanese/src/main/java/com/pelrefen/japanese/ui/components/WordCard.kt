/*
 * Renders one vocabulary entry as a tappable card. The entry's headword and optional kana reading
 * sit on one line, with an optional meaning below, and an audio button and a JLPT level badge sit
 * at the right end. All data comes from the passed Word. Both taps are handed back to the caller
 * through the two callbacks, so the card holds no state of its own. The showMeaning flag lets the
 * same card appear with or without the meaning line.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.readingIfDistinct
import com.pelrefen.japanese.domain.model.JLPTLevel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun WordCard(
    word: Word,
    onClick: () -> Unit = {},
    onPlayAudio: () -> Unit = {},
    showMeaning: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first in the chain, so its sizing and padding apply outside
    // fillMaxWidth and the click area. The whole card surface then triggers onClick.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(AppRadius.md),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier.padding(AppSpacing.base),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the text column take all width left over after the audio button and
            // badge. This keeps those two fixed at the right edge even when the meaning text is
            // long.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to kana when kanji is null. For example, a kana-only word with
                    // kanji = null shows its kana here as the headword.
                    Text(
                        text = word.kanji ?: word.kana,
                        style = AppFont.jpBody.copy(fontWeight = FontWeight.Medium),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The reading appears only when the helper returns non-null. The text
                    // displayed is word.kana itself, not the helper's return value.
                    if (word.readingIfDistinct != null) {
                        Spacer(Modifier.width(AppSpacing.sm))
                        Text(
                            text = word.kana,
                            style = AppFont.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // With showMeaning false, both the meaning and its 2dp spacer are dropped, so the
                // card becomes one line shorter.
                if (showMeaning) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = word.primaryMeaning,
                        style = AppFont.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Taps on this button go to onPlayAudio, not to the card's onClick.
            IconButton(onClick = onPlayAudio, modifier = Modifier.size(36.dp)) {
                Icon(
                    imageVector = Icons.Outlined.VolumeUp,
                    contentDescription = "发音",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // Uses the level's colour at 10% alpha for the pill background and at full strength
            // for the label, so each level gets a matching tinted badge.
            Surface(
                shape = RoundedCornerShape(AppRadius.full),
                color = AppColors.jlptColor(word.jlptLevel).copy(alpha = 0.1f)
            ) {
                Text(
                    text = JLPTLevel.displayName(word.jlptLevel),
                    style = AppFont.badge.copy(color = AppColors.jlptColor(word.jlptLevel)),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                )
            }
        }
    }
}
