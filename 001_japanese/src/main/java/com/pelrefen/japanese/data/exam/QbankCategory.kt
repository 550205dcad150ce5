/*
 * Groups bank cards under one category key and label, all nullable.
 */
package com.pelrefen.japanese.data.exam

data class QbankCategory(
    val key: String? = null,
    val label: String? = null,
    val banks: List<QbankBankCard>? = null,
)
