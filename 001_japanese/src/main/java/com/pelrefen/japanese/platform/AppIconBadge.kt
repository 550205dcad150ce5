/*
 * Holds the icon badge count as an observable StateFlow and pushes each new value to the
 * platform's applyPlatformIconBadge.
 */
package com.pelrefen.japanese.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

expect fun applyPlatformIconBadge(count: Int)

object AppIconBadge {
    private val _count = MutableStateFlow(0)

    val count: StateFlow<Int> = _count.asStateFlow()

    fun publish(count: Int) {
        // Negative counts become 0. The flow is updated before the platform call, so a platform
        // failure is only logged and the flow keeps the new value.
        val safe = count.coerceAtLeast(0)
        _count.value = safe
        runCatching { applyPlatformIconBadge(safe) }
            .onFailure { AppLog.w("AppIconBadge", "设置图标角标失败：${it.message}") }
    }
}
