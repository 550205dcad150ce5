/*
 * A named section of clusters, whose point and learned totals are summed over every cluster.
 */
package com.pelrefen.japanese.data.exam

data class GrammarOutlineSection(
    val code: String,
    val name: String,
    val level: String,
    val clusters: List<GrammarOutlineCluster>,
) {
    val pointCount: Int get() = clusters.sumOf { it.points.size }
    /**
     * Adds up each cluster's learned points, so it never exceeds pointCount.
     */
    val learnedCount: Int get() = clusters.sumOf { it.learnedCount }
}
