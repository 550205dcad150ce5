package com.pelrefen.japanese.ui.components

import androidx.compose.ui.graphics.Path

/** Stroke path with its stroke order. */
private data class StrokePath(
    val order: Int,
    val path: Path,
)
