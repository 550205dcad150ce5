/*
 * Records one word placed in a graph: its parent link, depth, position and size.
 */
package com.pelrefen.japanese.ui.social

private data class GraphNode(
    val wordId: Long,
    val displayText: String,
    val primaryMeaning: String,
    val isCenter: Boolean,
    val relationType: String?,
    val parentId: Long?,
    val depth: Int,
    val x: Float,
    val y: Float,
    val radius: Float
)
