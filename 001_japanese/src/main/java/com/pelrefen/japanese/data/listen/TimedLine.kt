/*
 * A timed text line with optional translation, word tokens and fallback ruby segments.
 */
package com.pelrefen.japanese.data.listen

data class TimedLine(
    val index: Int,
    val start: Double,
    val end: Double,
    val text: String,
    val translation: String?,
    val tokens: List<TimedToken>,
    val fallbackSegments: List<RubySegment>,
    val sourceId: Int? = null,
) {
    /**
     * False when tokens is empty or none has timing.
     */
    val supportsWordHighlight: Boolean
        get() = tokens.any { it.hasTiming }
}
