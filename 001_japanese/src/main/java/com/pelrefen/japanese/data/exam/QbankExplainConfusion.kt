/*
 * One entry of QbankExplain.confusions, holding optional with and diff texts.
 */
package com.pelrefen.japanese.data.exam

data class QbankExplainConfusion(
    val with: String? = null,
    val diff: String? = null,
)
