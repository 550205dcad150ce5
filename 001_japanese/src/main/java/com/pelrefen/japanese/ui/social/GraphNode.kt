/*
 * Records one word placed in a graph: its parent link, depth, position and size.
 */
package com.pelrefen.japanese.ui.social

internal data class GraphNode(
    val wordId: Long,
    val displayText: String,
    val primaryMeaning: String,
    val isCenter: Boolean = false,
    val relationType: String? = null,
    val parentId: Long? = null,
    val depth: Int = 0,
    val x: Float,
    val y: Float,
    val radius: Float
)
