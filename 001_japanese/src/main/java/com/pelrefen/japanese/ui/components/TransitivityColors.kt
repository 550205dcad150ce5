package com.pelrefen.japanese.ui.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colores por transitividad: ji (intransitivo) y ta (transitivo), cada uno con su
 * variante para la insignia.
 */
@Immutable
data class TransitivityColors(
    val ji: Color,
    val jiBadge: Color,
    val ta: Color,
    val taBadge: Color,
)
