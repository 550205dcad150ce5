/*
 * Renders a full-width card that contrasts two terms on one row with a swap icon between them,
 * then shows an optional line naming the dimension they differ in, then the explanation of the
 * difference.
 */
package com.pelrefen.japanese.ui.grammar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.components.appCardSmall
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
fun DistinctionCard(left: String, right: String, dimension: String, difference: String) {
    // Padding comes after appCardSmall in the chain, so the inset is applied inside whatever that
    // modifier adds rather than around it.
    Column(
        modifier = Modifier.fillMaxWidth().appCardSmall().padding(AppSpacing.base),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The left term uses primaryDark while the right uses onSurface, so the two sides read
            // differently.
            Text(left, fontSize = 16.sp, color = AppColors.primaryDark)
            // Decorative only: the null description means accessibility services skip it.
            Icon(Icons.Filled.SwapHoriz, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(right, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
        }
        // An empty dimension drops this child entirely, so no extra gap is left behind.
        if (dimension.isNotEmpty()) Text("区别在：$dimension", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The 22sp line height spaces out explanations that wrap onto several lines.
        Text(difference, fontSize = 14.sp, lineHeight = 22.sp, color = MaterialTheme.colorScheme.onSurface)
    }
}
