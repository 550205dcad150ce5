/*
 * Private holder pairing a drawing's width and height with its stroke paths.
 */
package com.pelrefen.japanese.ui.components

private data class ParsedStrokeData(
    val width: Float,
    val height: Float,
    val strokes: List<StrokePath>,
)
