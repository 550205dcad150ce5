/*
 * Renders a memory hook as a full-width rounded panel, with a lightbulb icon to the left of the
 * hook text and both aligned to the top. The panel and icon colours follow the system dark-mode
 * setting, but the text colour comes from the Material colour scheme. The compact flag shrinks the
 * text, padding, icon and gap together.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

@Composable
fun MemoryHookBox(
    hook: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The panel palette comes from the system setting, not from the Material colour scheme.
    val isDark = isSystemInDarkTheme()
    val backgroundColor = if (isDark) AppColors.trapBgDark else AppColors.trapBg
    val baseTextColor = if (isDark) AppColors.trapTextDark else AppColors.trapText
    // Only the icon uses this tint, which is the palette's text colour at 75% alpha; the Text
    // below ignores baseTextColor.
    val tintColor = baseTextColor.copy(alpha = 0.75f)
    // Both sizes keep about a 1.5 line-height ratio: 19/13 is about 1.46 and 21/14 is 1.5.
    val textStyle = if (compact) {
        AppFont.caption.copy(fontSize = 13.sp, lineHeight = 19.sp)
    } else {
        AppFont.body.copy(fontSize = 14.sp, lineHeight = 21.sp)
    }

    // Clip comes before background so the fill follows the 12dp corners, and padding comes after
    // so the content sits inside the coloured area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .padding(if (compact) 10.dp else 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 2dp top padding moves the icon down toward the first text line, since the row aligns
        // its children to the top.
        Icon(
            imageVector = Icons.Filled.Lightbulb,
            contentDescription = "记忆钩子",
            modifier = Modifier
                .padding(top = 2.dp)
                .size(if (compact) 13.dp else 14.dp),
            tint = tintColor,
        )
        Spacer(modifier = Modifier.width(if (compact) 8.dp else 10.dp))
        Text(
            text = hook,
            style = textStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
