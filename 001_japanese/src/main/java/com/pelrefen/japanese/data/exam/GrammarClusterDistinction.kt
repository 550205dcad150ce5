package com.pelrefen.japanese.data.exam

/** Pairwise distinction inside one grammar function cluster. */
data class GrammarClusterDistinction(
    val aId: Int,
    val aName: String,
    val bId: Int,
    val bName: String,
    val dimension: String,
    val difference: String,
)
