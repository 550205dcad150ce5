/*
 * Holds one question bank's summary as parsed by Gson, with getters that fall back when fields are
 * absent.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankBankCard(
    val slug: String = "",
    val name: String? = null,
    val subtitle: String? = null,
    val category: String? = null,
    @SerializedName("group_label") val groupLabel: String? = null,
    val level: Int? = null,
    val total: Int? = null,
    val done: Int? = null,
    val solid: Int? = null,
    val progress: Double? = null,
) {
    /**
     * Uses slug when name is null.
     */
    val displayName: String get() = name ?: slug
    /**
     * Math.round rounds half up and a null progress counts as 0, so 42.5 gives 43.
     */
    val progressPct: Int get() = Math.round(progress ?: 0.0).toInt()
}
