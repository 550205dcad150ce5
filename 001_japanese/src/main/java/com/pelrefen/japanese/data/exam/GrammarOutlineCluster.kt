/*
 * Groups outline points into one cluster and derives its learned count and whether it has mates.
 */
package com.pelrefen.japanese.data.exam

data class GrammarOutlineCluster(
    val id: Long,
    val name: String,
    val common: String,
    val points: List<GrammarOutlinePoint>,
) {
    val learnedCount: Int get() = points.count { it.isLearned }
    /**
     * True only when the cluster holds two or more points.
     */
    val hasMates: Boolean get() = points.size > 1
}
