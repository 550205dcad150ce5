package com.pelrefen.japanese.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 桌面端无震动，提供空实现。
 */
@Composable
fun rememberHaptic(): (HapticType) -> Unit = remember { { /* no-op on desktop */ } }
