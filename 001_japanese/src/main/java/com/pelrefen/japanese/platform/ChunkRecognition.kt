/*
 * Holds recognized segments, and characterCount sums their text lengths, giving 0 when there are
 * none.
 */
package com.pelrefen.japanese.platform

data class ChunkRecognition(
    val segments: List<RecognizedSegment>,
) {
    val characterCount: Int
        get() = segments.sumOf { it.text.length }
}
