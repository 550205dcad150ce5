/*
 * Holds one question-bank priority entry read through Gson, with snake_case JSON keys mapped to
 * camelCase and every field nullable.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankPriorityItem(
    val section: String? = null,
    @SerializedName("section_label") val sectionLabel: String? = null,
    @SerializedName("mondai_no") val mondaiNo: Int? = null,
    @SerializedName("mondai_label") val mondaiLabel: String? = null,
    val count: Int? = null,
    val accuracy: Double? = null,
    val hint: String? = null,
    @SerializedName("loss_per_exam") val lossPerExam: Double? = null,
) {
    /**
     * Joins section, mondai number and label with hyphens; a null mondaiNo becomes 0, but a null
     * section or label appears as the text null.
     */
    val key: String
        get() = "${section}-${mondaiNo ?: 0}-$mondaiLabel"
}
