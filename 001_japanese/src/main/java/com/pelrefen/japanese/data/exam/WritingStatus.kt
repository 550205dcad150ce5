/*
 * Holds the writing status as read from the server, where any field may be absent.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class WritingStatus(
    val available: Boolean? = null,
    @SerializedName("max_chars") val maxChars: Int? = null,
    val quota: ExamQuota? = null,
) {
    /**
     * A missing value reads as available, and a missing limit reads as 5000 characters.
     */
    val isAvailable: Boolean get() = available ?: true
    val maxCharCount: Int get() = maxChars ?: 5000

    companion object {
        /**
         * Every field is null here, so FALLBACK reports available with a 5000-character limit and
         * no quota.
         */
        val FALLBACK = WritingStatus()
    }
}
