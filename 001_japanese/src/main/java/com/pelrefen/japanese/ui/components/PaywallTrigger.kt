package com.pelrefen.japanese.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DashboardCustomize
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 触发付费墙展示的“语境”，每个语境带有各自的图标与文案。
 *
 * @param icon 该语境下要展示的图标。
 * @param title 该语境下的卡片标题。
 * @param subtitle 该语境下要展示的卖点副标题。
 */
enum class PaywallTrigger(
    val icon: ImageVector,
    val title: String,
    val subtitle: String
) {
    /** 通用的 Pro 功能提示，附带 Pro 功能清单。 */
    ProFeatureHint(
        icon = Icons.Filled.WorkspacePremium,
        title = "升级 Pro，解锁进阶训练",
        subtitle = "动词变形、死磕模式、真题与 AI 助手，以及布局、手势、导出、多设备同步等特权"
    ),

    /** 自定义评级按钮布局。 */
    LayoutCustomization(
        icon = Icons.Filled.DashboardCustomize,
        title = "解锁布局自定义",
        subtitle = "自由摆放评级按钮，单手大屏也能轻松使用"
    ),

    /** 自定义手势绑定。 */
    SwipeCustomization(
        icon = Icons.Filled.Gesture,
        title = "解锁手势自定义",
        subtitle = "自定义 4 方向手势绑定，打造最顺手的操作"
    )
}
