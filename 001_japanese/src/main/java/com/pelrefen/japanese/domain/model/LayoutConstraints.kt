/*
 * Holds the bounds, grid step and preset cap for the floating voice button, whose position is
 * stored as fractions of the screen. clampedAndSnapped clamps a candidate into the bounds and
 * rounds it to the nearest multiple of SNAP_GRID_PCT. It then clamps again, because the rounding
 * can move a value back outside the bounds.
 */
package com.pelrefen.japanese.domain.model

/**
 * Constraints on the floating voice-button layout.
 *
 * Constraints chosen so the button can never disappear under the system bars
 * and always stays reachable on mobile screens.
 */
object LayoutConstraints {
    /** Lower bound for vertical placement (avoid status bar / top area). */
    const val MIN_Y: Double = 0.40
    /** Upper bound (avoid bottom navigation bar). */
    const val MAX_Y: Double = 0.95
    /** Lower bound for horizontal placement. */
    const val MIN_X: Double = 0.05
    /** Upper bound for horizontal placement. */
    const val MAX_X: Double = 0.95

    /** Snap-to-grid step (fraction of screen) — keeps presets visually consistent. */
    const val SNAP_GRID_PCT: Double = 0.04

    /** Max saved custom presets. */
    const val MAX_CUSTOM_PRESETS: Int = 3

    /** Apply min/max + snap-to-grid clamping to a candidate position. */
    fun clampedAndSnapped(position: ButtonPosition): ButtonPosition {
        // Math.rint rounds to the nearest whole grid step, and a tie goes to the even step.
        val x = (position.xPct.coerceIn(MIN_X, MAX_X) / SNAP_GRID_PCT).let { Math.rint(it) * SNAP_GRID_PCT }
        val y = (position.yPct.coerceIn(MIN_Y, MAX_Y) / SNAP_GRID_PCT).let { Math.rint(it) * SNAP_GRID_PCT }
        // Without this second clamp, 0.05 / 0.04 = 1.25 would round to 1 and give 0.04, which is
        // below MIN_X. Values at the edges can therefore end up off the grid.
        return ButtonPosition(
            xPct = x.coerceIn(MIN_X, MAX_X),
            yPct = y.coerceIn(MIN_Y, MAX_Y),
            visible = position.visible,
        )
    }
}
