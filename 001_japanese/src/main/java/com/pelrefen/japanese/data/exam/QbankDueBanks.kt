/*
 * Pairs an optional total count with an optional list of QbankDueBank entries.
 */
package com.pelrefen.japanese.data.exam

data class QbankDueBanks(
    val total: Int? = null,
    val banks: List<QbankDueBank>? = null,
)
