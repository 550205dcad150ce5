/*
 * Pairs base text with an optional reading; of turns an empty reading into null, so callers need
 * to test only for null.
 */
package com.pelrefen.japanese.data.listen

/** Ruby (furigana) segment: base text with an optional reading. */
data class RubySegment(val base: String, val ruby: String?) {
    companion object {
        fun of(base: String, ruby: String?) = RubySegment(base, ruby?.takeIf { it.isNotEmpty() })
    }
}
