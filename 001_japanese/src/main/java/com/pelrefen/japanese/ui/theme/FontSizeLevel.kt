/*
 * Defines the four user font size levels, each with a stored id, a display label and a multiplier,
 * and converts them to and from the key-value store. Levels are written as their id. Reading
 * accepts an id or a numeric scale given as a string or a number, and anything else falls back to
 * STANDARD.
 */
package com.pelrefen.japanese.ui.theme

import com.pelrefen.japanese.platform.KeyValueStore
import kotlin.math.abs

/** User-facing font size levels. */
enum class FontSizeLevel(
    val id: String,
    val label: String,
    val scale: Float
) {
    SMALL("small", "小", 0.9f),
    STANDARD("standard", "标准", 1f),
    LARGE("large", "大", 1.15f),
    EXTRA_LARGE("xlarge", "特大", 1.3f);

    companion object {
        const val PREFS_NAME = "settings"
        const val PREF_KEY = "font_scale"

        val DEFAULT = STANDARD

        fun fromId(id: String?): FontSizeLevel =
            entries.firstOrNull { it.id == id } ?: DEFAULT

        fun fromPrefValue(raw: Any?): FontSizeLevel =
            when (raw) {
                is String -> {
                    val id = raw.trim()
                    entries.firstOrNull { it.id == id }
                        ?: id.toFloatOrNull()?.let { nearest(it) }
                        ?: DEFAULT
                }
                is Number -> nearest(raw.toFloat())
                else -> DEFAULT
            }

        /**
         * Picks the level whose scale is closest, and on a tie the first one. Example: "1.2" is
         * not an id and parses to 1.2, so the distances 0.3, 0.2, 0.05 and 0.1 pick LARGE.
         */
        private fun nearest(scale: Float): FontSizeLevel =
            if (scale.isNaN() || scale <= 0f) {
                DEFAULT
            } else {
                entries.minBy { abs(it.scale - scale) }
            }

        fun read(store: KeyValueStore): FontSizeLevel =
            fromPrefValue(store.getAll()[PREF_KEY])

        fun write(store: KeyValueStore, level: FontSizeLevel) {
            store.edit().putString(PREF_KEY, level.id).apply()
        }

        /** Upper bound for the combined app and system font scale when the app enlarges text. */
        const val MAX_COMBINED_FONT_SCALE = 2f
    }
}
