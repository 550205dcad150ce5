package com.pelrefen.japanese.data.db.dao

/** A grammar cluster reference: cluster id, label and item count. */
data class GrammarClusterLink(
    val id: Long,
    val name: String,
    val count: Int,
)
