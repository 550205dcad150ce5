/*
 * A word made of ruby segments, with an optional time span.
 */
package com.pelrefen.japanese.data.listen

data class TimedToken(
    val index: Int,
    val segments: List<RubySegment>,
    val start: Double,
    val end: Double,
    val hasTiming: Boolean,
) {
    /**
     * Joins segment bases, e.g. 食 and べる give 食べる.
     */
    val surface: String get() = segments.joinToString("") { it.base }
    val hasRuby: Boolean get() = segments.any { it.ruby != null }
}
