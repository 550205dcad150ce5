/*
 * Builds fixed test tag strings for the font size preview word and for each size option, keyed by
 * the level's id.
 */
package com.pelrefen.japanese.ui.settings

import com.pelrefen.japanese.ui.theme.FontSizeLevel

/** Test tags for the font size settings. */
object FontSizeSettingTags {
    const val PREVIEW_WORD = "font_size_preview_word"

    fun option(level: FontSizeLevel): String = "font_size_option_${level.id}"
}
