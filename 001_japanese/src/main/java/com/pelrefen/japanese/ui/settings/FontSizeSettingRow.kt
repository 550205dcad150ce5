/*
 * Builds the font-size settings row: an icon badge beside a title and caption, a single-choice
 * segmented control with one segment per FontSizeLevel entry, and a fixed preview card beneath.
 * The row holds no state of its own. The highlighted segment comes only from `selected`, and a tap
 * only reports the tapped level through `onSelect`, so the caller must feed the new level back for
 * the highlight to move. The preview takes no level argument and draws with AppFont styles and
 * theme colours, so any size change it shows comes from those styles.
 */
package com.pelrefen.japanese.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.FontSizeLevel

@Composable
fun FontSizeSettingRow(
    selected: FontSizeLevel,
    onSelect: (FontSizeLevel) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The badge is 32dp wide and followed by 14dp of spacing, so the text column starts
            // 46dp in. That is why the segment row and preview below use `start = 46.dp`: it lines
            // them up under the title.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(AppRadius.xs))
                    .background(AppColors.primary.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.FormatSize,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = AppColors.primary,
                )
            }
            // weight(1f) gives the text column the width left after the badge, so a long caption
            // wraps instead of overflowing the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = "\u5b57\u4f53\u5927\u5c0f",
                    style = AppFont.body.copy(fontWeight = FontWeight.Medium),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = "\u5728\u7cfb\u7edf\u5b57\u53f7\u7684\u57fa\u7840\u4e0a\u518d\u8c03\u5927\u6216\u8c03\u5c0f\uff0c\u5168 App \u7acb\u5373\u751f\u6548",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Padding is applied before widthIn, so the segments sit 46dp in and fill the remaining
        // width up to 420dp. On a 600dp-wide row, for example, they stop at 420dp.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .padding(start = 46.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
        ) {
            // Segment order follows the declaration order of FontSizeLevel.entries. Each index is
            // passed to itemShape so only the first and last segments get rounded outer corners.
            FontSizeLevel.entries.forEachIndexed { index, level ->
                val onClick = remember(onSelect, level) { { onSelect(level) } }
                SegmentedButton(
                    selected = level == selected,
                    onClick = onClick,
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = FontSizeLevel.entries.size,
                    ),
                    modifier = Modifier.testTag(FontSizeSettingTags.option(level)),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = AppColors.primary.copy(alpha = 0.12f),
                        activeContentColor = AppColors.primary,
                    ),
                    // No check-mark icon on the selected segment
                    icon = {},
                    label = { Text(text = level.label, maxLines = 1) },
                )
            }
        }

        // The preview uses the same start padding and width cap as the segment row, so the two
        // align edge to edge.
        FontSizePreview(
            modifier = Modifier
                .padding(start = 46.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
        )
    }
}

/**
 * Renders fixed sample text in a rounded surfaceVariant card. The only values it takes from
 * outside are the theme, the AppFont styles and the modifier passed in.
 */
@Composable
private fun FontSizePreview(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = "\u9884\u89c8",
            style = AppFont.badge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Bottom alignment lets the smaller reading text sit level with the bottom of the larger
        // bold word, and its 2dp bottom padding lifts it slightly.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "\u52C9\u5F37",
                modifier = Modifier.testTag("font_size_preview_word"),
                style = AppFont.jpKana.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = "\u3079\u3093\u304D\u3087\u3046",
                style = AppFont.jpBody.copy(fontSize = 14.sp),
                color = AppColors.primary,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
        Text(
            text = "学习；用功。例：毎日日本語を勉強する。",
            style = AppFont.body,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
