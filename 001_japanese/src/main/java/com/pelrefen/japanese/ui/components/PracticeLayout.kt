package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.theme.AppRadius

/**
 * 练习页面共用的布局常量。
 */
object PracticeLayout {
    /** 练习内容的最大宽度。 */
    val maxContentWidth = 640.dp

    /** 输入框的统一圆角。 */
    val inputShape = RoundedCornerShape(AppRadius.md)
}
