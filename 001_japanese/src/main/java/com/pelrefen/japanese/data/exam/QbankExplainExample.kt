/*
 * Pairs an optional ja string with an optional cn string.
 */
package com.pelrefen.japanese.data.exam

data class QbankExplainExample(
    val ja: String? = null,
    val cn: String? = null,
)
