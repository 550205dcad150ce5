/*
 * One entry of QbankExplain.options; i defaults to 0 and ok to false.
 */
package com.pelrefen.japanese.data.exam

data class QbankExplainOption(
    val i: Int = 0,
    val ok: Boolean = false,
    val gloss: String? = null,
    val reason: String? = null,
    val trap: String? = null,
)
