/*
 * Describes one device with snake_case fields, and adds read-only camelCase getters over them.
 */
package com.pelrefen.japanese.data.api

data class DeviceInfoResponse(
    val device_id: String,
    val device_name: String?,
    val platform: String,
    val created_at: String,
    val last_seen_at: String,
    val is_current: Boolean
) {
    // camelCase accessors
    val deviceId: String get() = device_id
    /**
     * Each getter returns its snake_case field on every read, so it adds no state of its own.
     */
    val deviceName: String? get() = device_name
    val createdAt: String get() = created_at
    val lastSeenAt: String get() = last_seen_at
    val isCurrent: Boolean get() = is_current
}
