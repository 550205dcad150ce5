/*
 * Labeled key point of a question, tagged with an optional type string.
 */
package com.pelrefen.japanese.data.exam

data class QbankKeyPoint(
    val type: String? = null,
    val label: String? = null,
)
