package com.pelrefen.japanese.data.exam

/** Grammar cluster detail bundle. */
data class GrammarClusterDetail(
    val cluster: GrammarOutlineCluster,
    val functionName: String,
    val distinctions: List<GrammarClusterDistinction>,
    val drill: List<GrammarLessonQuestion>,
    val hasDrillContent: Boolean,
)
