/*
 * Holds a run of ruby segments with its text, start offset and punctuation flag.
 */
package com.pelrefen.japanese.ui.components

import com.pelrefen.japanese.data.listen.RubySegment

internal data class FuriganaTapUnit(
    val segments: List<RubySegment>,
    val text: String,
    val start: Int,
    val isPunct: Boolean,
) {
    /**
     * True if any segment carries a reading; false for an empty list.
     */
    val hasRuby: Boolean get() = segments.any { it.ruby != null }
}
