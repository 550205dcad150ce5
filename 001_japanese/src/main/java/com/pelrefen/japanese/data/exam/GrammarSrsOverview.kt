/*
 * Aggregates spaced-repetition totals, due and practiced counts with a per-level breakdown.
 */
package com.pelrefen.japanese.data.exam

data class GrammarSrsOverview(
    val levels: List<GrammarSrsLevel>? = null,
    val due: Int? = null,
    val total: Int? = null,
    val practiced: Int? = null
)
