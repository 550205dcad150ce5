package com.pelrefen.japanese.domain.model

/**
 * A floating button's remembered position, expressed relative to the screen
 * rather than as a pixel offset. [visible] tracks whether the button is shown.
 */
data class ButtonPosition(
    val xPct: Double,
    val yPct: Double,
    val visible: Boolean = true,
)
