/*
 * Carries the banks home response from Gson; every part may be absent, so callers must handle
 * null.
 */
package com.pelrefen.japanese.data.exam

import com.google.gson.annotations.SerializedName

data class QbankBanksHome(
    val categories: List<QbankCategory>? = null,
    val mine: QbankMine? = null,
    @SerializedName("due_count") val dueCount: Int? = null,
    val resume: QbankResume? = null,
    val quota: QbankQuota? = null,
)
