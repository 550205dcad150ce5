package com.pelrefen.japanese.data.exam

/** QbankQuota 配额（unlimited / remaining / limit / used） */
data class QbankQuota(
    val unlimited: Boolean? = null,
    val remaining: Int? = null,
    val limit: Int? = null,
    val used: Int? = null,
)
