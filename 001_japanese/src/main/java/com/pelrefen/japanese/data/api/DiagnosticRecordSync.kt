/*
 * One diagnostic record sent in an upload batch; only id, device_id, platform, app_version and
 * kind are non-nullable.
 */
package com.pelrefen.japanese.data.api

data class DiagnosticRecordSync(
    val id: String,
    val user_id: String?,
    val device_id: String,
    val platform: String,
    val app_version: String,
    val os_version: String?,
    val device_model: String?,
    val kind: String,
    val signature: String?,
    val occurred_at: String?,
    val payload: Map<String, Any?>?,
)
