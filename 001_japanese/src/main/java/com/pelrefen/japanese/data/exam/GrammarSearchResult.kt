/*
 * Wraps grammar search hits in a results list that is null when absent.
 */
package com.pelrefen.japanese.data.exam

data class GrammarSearchResult(
    val results: List<GrammarPoint>? = null
)
