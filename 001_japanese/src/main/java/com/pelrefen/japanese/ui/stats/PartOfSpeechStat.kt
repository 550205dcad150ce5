/*
 * Holds one part-of-speech label with its word count and a Compose display color.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.ui.graphics.Color

internal data class PartOfSpeechStat(
    val name: String,
    val count: Int,
    val color: Color
)
