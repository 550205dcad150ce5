/*
 * Draws the body of one word-pack row as a composable function object: a folder icon, then the
 * pack name above its word count, and a success-coloured free badge at the end when the pack is
 * free. It holds only the pack and attaches no click handler itself.
 */
package com.pelrefen.japanese.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

internal class PackRowContent(
    private val pack: WordPack,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(AppSpacing.base),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so contentDescription is null and accessibility services
            // skip it, while the pack name beside it carries the meaning.
            Icon(
                Icons.Default.FolderOpen,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.width(AppSpacing.md))
            // Weight 1f lets the text column take all width left after the icon and badge, which
            // pushes the badge to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    pack.name, style = AppFont.body.copy(fontWeight = FontWeight.Medium)
                )
                // Word count with the 词 suffix, so a pack with 120 words shows 120 词.
                Text(
                    "${pack.wordCount} 词",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The badge appears only for free packs, and other packs end the row at the text
            // column.
            if (pack.isFree) {
                Surface(
                    shape = RoundedCornerShape(AppRadius.full),
                    color = AppColors.success.copy(alpha = 0.1f),
                ) {
                    Text(
                        "免费",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style = AppFont.caption,
                        color = AppColors.success,
                    )
                }
            }
        }
    }
}
