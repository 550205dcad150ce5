/*
 * Request body for ending a session, with annotations supplying snake_case JSON keys.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankFinishRequest(
    @SerializedName("session_id") val sessionId: Int,
    @SerializedName("duration_sec") val durationSec: Int,
)
