/*
 * Renders one rounded, tappable tile in which a single highlighted flag switches the background
 * between examGradient and the theme surface, and switches every content colour to match so the
 * icon and text stay readable on either background.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// A clickable, clipped tile with an icon, a title and a subtitle,
// whose colours and background change when it is highlighted.
@Composable
private fun ActionTile(
    modifier: Modifier,
    icon: ImageVector, title: String, subtitle: String,
    highlighted: Boolean,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // Clipping first keeps the later background and the click ripple inside the rounded corners;
    // if it moved after them, both would paint square edges.
    val clipped = modifier.clip(RoundedCornerShape(AppRadius.md))
    // Padding comes after combinedClickable, so the padded margin still takes clicks and sits on
    // the background. A null onLongClick means long presses do nothing special.
    Column(
        modifier = clipped
            .then(
                if (highlighted) Modifier.background(examGradient)
                else Modifier.background(MaterialTheme.colorScheme.surface)
            )
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The null contentDescription leaves the icon decorative, so screen readers announce only
        // the title and subtitle.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (highlighted) Color.White else AppColors.primary,
            modifier = Modifier.size(20.dp)
        )
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (highlighted) Color.White else MaterialTheme.colorScheme.onSurface
        )
        // The subtitle is capped at two lines. When highlighted, its white is dimmed to 0.85 alpha
        // so it ranks below the full-white title.
        Text(
            text = subtitle,
            fontSize = 11.sp,
            color = if (highlighted) Color.White.copy(alpha = 0.85f)
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2
        )
    }
}
