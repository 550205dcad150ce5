/*
 * Wraps a list of grammar cards that may be null.
 */
package com.pelrefen.japanese.data.exam

data class GrammarCardBatch(
    val cards: List<GrammarCard>? = null
)
