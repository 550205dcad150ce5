package com.pelrefen.japanese.platform

import androidx.compose.runtime.Composable

/** 某个权限的请求器 + 查询接口。 */
interface PermissionRequester {
    /** 当前是否已授予。 */
    val isGranted: Boolean

    /** 触发权限请求；结果通过 rememberPermissionRequester 的 onResult 回调。 */
    fun request()
}

/** 记住 [permission] 的请求器；请求结果回调 [onResult]。 */
@Composable
expect fun rememberPermissionRequester(permission: AppPermission, onResult: (Boolean) -> Unit): PermissionRequester
