/*
 * Describes one correction; Gson maps error_type and must_fix, and every field defaults to null
 * when absent.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class WritingFix(
    val original: String? = null,
    val corrected: String? = null,
    val severity: String? = null,
    @SerializedName("error_type") val errorType: String? = null,
    val explanation: String? = null,
    @SerializedName("must_fix") val mustFix: Boolean? = null
)
