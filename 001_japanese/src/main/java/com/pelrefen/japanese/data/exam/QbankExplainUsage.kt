/*
 * Optional usage entry of an explanation: pattern, register and example list.
 */
package com.pelrefen.japanese.data.exam

data class QbankExplainUsage(
    val pattern: String? = null,
    val register: String? = null,
    val examples: List<QbankExplainExample>? = null,
)
