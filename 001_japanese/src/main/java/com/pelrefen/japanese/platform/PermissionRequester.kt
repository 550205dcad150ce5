package com.pelrefen.japanese.platform

/** 某个权限的请求器 + 查询接口。 */
interface PermissionRequester {
    /** 当前是否已授予。 */
    val isGranted: Boolean

    /** 触发权限请求；结果通过 rememberPermissionRequester 的 onResult 回调。 */
    fun request()
}
