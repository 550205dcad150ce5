/*
 * Shows a clear button that calls onClear when tapped. It draws nothing at all when disabled or
 * when the value is empty.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 输入框统一清空按钮：
 * 有输入才显示 ✕，点击调用 onClear。
 * 可见性由调用方通过 enabled 控制。
 */
@Composable
fun ClearInputIcon(
    value: String,
    enabled: Boolean = true,
    onClear: () -> Unit
) {
    if (!enabled || value.isEmpty()) return
    IconButton(onClick = onClear) {
        Icon(Icons.Outlined.Close, contentDescription = "清空")
    }
}
