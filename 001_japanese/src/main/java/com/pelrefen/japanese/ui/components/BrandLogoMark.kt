/*
 * The brand logo at a fixed square size, for card footers and summary sheets. The picture comes
 * from brandLogoPainter; when the platform has no logo image, a primary-coloured rounded square
 * stands in so the row keeps its layout.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.pelrefen.japanese.platform.brandLogoPainter
import com.pelrefen.japanese.ui.theme.AppColors

/** 品牌标志（[size] 见方，圆角为边长的 1/4）。 */
@Composable
fun BrandLogoMark(size: Dp, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(size / 4)
    val painter = brandLogoPainter()
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = modifier.size(size).clip(shape),
        )
    } else {
        Box(modifier.size(size).clip(shape).background(AppColors.primary))
    }
}
