/*
 * Returns one remembered requester per permission, and its result callback always follows the
 * newest onResult.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Desktop 为 no-op：没有运行时权限概念。[PermissionRequester.isGranted] 恒为 true，
 * [PermissionRequester.request] 立即回调 [onResult](true)——让 Compose 层代码无需分平台分支。
 */
@Composable
actual fun rememberPermissionRequester(
    permission: AppPermission,
    onResult: (Boolean) -> Unit,
): PermissionRequester {
    // Lets the remembered object call the latest onResult without being recreated on each
    // recomposition.
    val callback by rememberUpdatedState(onResult)
    // Keyed by permission, so a new requester is built only when the permission changes.
    return remember(permission) {
        object : PermissionRequester {
            override val isGranted: Boolean get() = true
            override fun request() { callback(true) }
        }
    }
}
