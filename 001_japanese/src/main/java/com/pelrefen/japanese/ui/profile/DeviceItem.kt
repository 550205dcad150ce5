package com.pelrefen.japanese.ui.profile

/**
 * 设备管理界面中展示的一台设备。
 */
data class DeviceItem(
    val deviceId: String,
    val deviceName: String?,
    val platform: String,
    val lastSeenAt: String,
    val isCurrent: Boolean,
)
