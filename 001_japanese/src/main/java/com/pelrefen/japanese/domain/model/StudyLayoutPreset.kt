/*
 * Defines study-screen button layouts keyed by action button, with three built-in presets and an
 * id lookup that falls back to the default. Each preset maps every ActionButtonId it places to a
 * ButtonPosition, and callers resolve a stored id through fromId.
 */
package com.pelrefen.japanese.domain.model

data class StudyLayoutPreset(
    val id: String,
    val name: String,
    val isBuiltin: Boolean,
    val positions: Map<ActionButtonId, ButtonPosition>
) {
    companion object {
        const val DEFAULT_ID = "builtin.default"
        const val LEFT_ID = "builtin.left"
        const val RIGHT_ID = "builtin.right"
        const val MAX_CUSTOM_PRESETS = 3

        /**
         * Puts the four rating buttons in one row at y 0.93, spread from x 0.13 to 0.87. Favorite
         * and note sit at y 0.95 and pass false as the third ButtonPosition argument.
         */
        val builtinDefault = StudyLayoutPreset(
            DEFAULT_ID, "默认", isBuiltin = true,
            positions = mapOf(
                ActionButtonId.RATING_AGAIN to ButtonPosition(0.13, 0.93),
                ActionButtonId.RATING_VAGUE to ButtonPosition(0.38, 0.93),
                ActionButtonId.RATING_FAMILIAR to ButtonPosition(0.62, 0.93),
                ActionButtonId.RATING_EASY to ButtonPosition(0.87, 0.93),
                ActionButtonId.FAVORITE to ButtonPosition(0.38, 0.95, false),
                ActionButtonId.NOTE to ButtonPosition(0.62, 0.95, false)
            )
        )
        val builtinLeft = StudyLayoutPreset(
            LEFT_ID, "单手左", isBuiltin = true,
            positions = mapOf(
                ActionButtonId.RATING_AGAIN to ButtonPosition(0.13, 0.70),
                ActionButtonId.RATING_VAGUE to ButtonPosition(0.13, 0.79),
                ActionButtonId.RATING_FAMILIAR to ButtonPosition(0.13, 0.88),
                ActionButtonId.RATING_EASY to ButtonPosition(0.32, 0.88),
                ActionButtonId.FAVORITE to ButtonPosition(0.32, 0.70, false),
                ActionButtonId.NOTE to ButtonPosition(0.32, 0.79, false)
            )
        )
        /**
         * Mirrors builtinLeft: each x becomes 1 minus the left value, so 0.13 becomes 0.87 and
         * 0.32 becomes 0.68, while every y stays the same.
         */
        val builtinRight = StudyLayoutPreset(
            RIGHT_ID, "单手右", isBuiltin = true,
            positions = mapOf(
                ActionButtonId.RATING_AGAIN to ButtonPosition(0.87, 0.70),
                ActionButtonId.RATING_VAGUE to ButtonPosition(0.87, 0.79),
                ActionButtonId.RATING_FAMILIAR to ButtonPosition(0.87, 0.88),
                ActionButtonId.RATING_EASY to ButtonPosition(0.68, 0.88),
                ActionButtonId.FAVORITE to ButtonPosition(0.68, 0.70, false),
                ActionButtonId.NOTE to ButtonPosition(0.68, 0.79, false)
            )
        )

        val allBuiltin: List<StudyLayoutPreset> = listOf(builtinDefault, builtinLeft, builtinRight)
        /**
         * Searches only the built-ins, so null, an unknown id or a custom preset's id all return
         * builtinDefault, never null.
         */
        fun fromId(id: String?): StudyLayoutPreset = allBuiltin.firstOrNull { it.id == id } ?: builtinDefault
    }
}
