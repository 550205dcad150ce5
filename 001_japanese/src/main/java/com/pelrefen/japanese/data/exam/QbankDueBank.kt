/*
 * Describes one bank in a due list; Gson reads overdue days from the overdue_days key.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankDueBank(
    val slug: String = "",
    val name: String? = null,
    val category: String? = null,
    val due: Int? = null,
    @SerializedName("overdue_days") val overdueDays: Int? = null,
)
