/*
 * Holds the device screen's state: listed devices, a default three-device limit, loading, error
 * text, and any device being revoked.
 */
package com.pelrefen.japanese.ui.profile

data class DeviceManagementUiState(
    val devices: List<DeviceItem> = emptyList(),
    val maxDevices: Int = 3,
    val isLoading: Boolean = false,
    /** 错误信息；null 表示无错误。 */
    val errorMessage: String? = null,
    /** 当前正在撤销的 deviceId；null 表示无撤销操作。 */
    val revokingDeviceId: String? = null,
)
