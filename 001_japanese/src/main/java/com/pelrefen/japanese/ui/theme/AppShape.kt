/*
 * Shared shapes built on the AppRadius scale.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

object AppShape {
    val small = RoundedCornerShape(AppRadius.xs)
}
