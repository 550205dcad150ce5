/*
 * Session summary returned after finishing; any field may be missing, so computed properties
 * supply zero defaults for display.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankFinishResult(
    @SerializedName("session_id") val sessionId: Int? = null,
    val mode: String? = null,
    val answered: Int? = null,
    val correct: Int? = null,
    val solid: Int? = null,
    val mastery: Double? = null,
    val accuracy: Double? = null,
    val loss: Map<String, Int>? = null,
    val advice: String? = null,
    @SerializedName("duration_sec") val durationSec: Int? = null,
) {
    /**
     * Only the exact string "mock" counts; a null or any other mode gives false.
     */
    val isMock: Boolean get() = mode == "mock"
    val answeredCount: Int get() = answered ?: 0
    val correctCount: Int get() = correct ?: 0
    val solidCount: Int get() = solid ?: 0
    /**
     * Rounds half up to a whole number, e.g. 72.5 becomes 73; a null value yields 0.
     */
    val masteryPct: Int get() = Math.round(mastery ?: 0.0).toInt()
    val accuracyPct: Int get() = Math.round(accuracy ?: 0.0).toInt()
}
