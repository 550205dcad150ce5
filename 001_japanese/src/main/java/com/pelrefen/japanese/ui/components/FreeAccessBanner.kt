/*
 * Draws a full-width, rounded, success-tinted promotional row: a gift icon, a two-line text block
 * and a trailing chevron, with the whole row forwarding taps to the caller. The second line reads
 * its end date from PromotionConfig.FreeAccess, so the banner keeps no state of its own.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.config.PromotionConfig
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * The "everything is free" promotion banner.
 *
 * The whole row is tappable and calls [onTap].
 */
@Composable
fun FreeAccessBanner(onTap: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then clip runs before background so the tint fills only
    // the rounded shape, and border reuses the same shape. clickable comes before padding, so the
    // padded area is also tappable and the ripple stays inside the clip.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.md))
            .background(AppColors.success.copy(alpha = 0.10f))
            .border(1.dp, AppColors.success.copy(alpha = 0.28f), RoundedCornerShape(AppRadius.md))
            .clickable(onClick = onTap)
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription makes this icon decorative to accessibility services, and the
        // text lines carry the meaning.
        Icon(
            imageVector = Icons.Filled.CardGiftcard,
            contentDescription = null,
            tint = AppColors.success,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(AppSpacing.md))
        // weight(1f) gives the text all width left after both icons and the spacer, so long text
        // wraps and the chevron stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "全部功能限时免费 · 没有广告",
                style = AppFont.heading.copy(fontSize = 14.sp),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The end date is read again on each composition, and nothing here hides the banner
            // once that date has passed.
            Text(
                text = "限免至 ${PromotionConfig.FreeAccess.endDateText}，不用买、不用登录",
                style = AppFont.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = AppColors.textPlaceholder,
            modifier = Modifier.size(16.dp),
        )
    }
}
