/*
 * The app's main call-to-action button: a pill filled with a left-to-right primary gradient and
 * white label text, with an optional leading icon. A disabled button keeps its shape and fades the
 * fill and label, and ignores clicks.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius

/** 渐变主按钮（胶囊形，主色渐变，白字）；[icon] 显示在文字前。 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(vertical = 13.dp),
    icon: ImageVector? = null,
) {
    // The pill shape is used both for clipping and for the background, so the gradient and the
    // ripple follow the rounded ends.
    val shape = RoundedCornerShape(AppRadius.full)
    // A disabled button draws the same gradient at 40% so it reads as unavailable.
    val alpha = if (enabled) 1f else 0.4f
    // Both gradient stops get the same alpha; a disabled button shows the same left-to-right
    // gradient, only fainter.
    val brush = Brush.horizontalGradient(
        listOf(AppColors.primary.copy(alpha = alpha), AppColors.primaryDark.copy(alpha = alpha)),
    )
    // The label fades less than the fill (80% against 40%), so the text stays legible on the faded
    // gradient.
    val labelColor = Color.White.copy(alpha = if (enabled) 1f else 0.8f)
    // Modifier order matters: clip and background come first, so the fill is rounded; clickable
    // comes before both paddings, so the whole padded pill is tappable. The caller's padding (13dp
    // vertical by default) is added to the fixed 20dp sides.
    Row(
        modifier = modifier
            .clip(shape)
            .background(brush, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(contentPadding)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 6dp spacer come only together, so a text-only button stays centred
        // without a stray gap.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = labelColor, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        // The label is kept to one line, so a long text is cut rather than making the pill taller.
        Text(
            text = text,
            color = labelColor,
            style = AppFont.body.copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
