/*
 * Bare font sizes in sp for text built without an AppFont style.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.ui.unit.sp

object AppFontSize {
    val sm = 12.sp
}
