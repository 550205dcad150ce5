/*
 * Carries a list of devices and the maximum device count allowed.
 */
package com.pelrefen.japanese.data.api

data class DeviceListResponse(
    val devices: List<DeviceInfoResponse>,
    val max_devices: Int,
) {
    // Camel-case alias of max_devices
    val maxDevices: Int
        get() = max_devices
}
