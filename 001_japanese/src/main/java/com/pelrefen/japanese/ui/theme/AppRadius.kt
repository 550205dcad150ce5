/*
 * Fixed corner radii in dp, shared as constants; full uses 999 dp to round short sides completely.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Corner radius scale.
 * xs=8, sm=12, md=16, lg=20, xl=24, full=999
 */
object AppRadius {
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val full = 999.dp
}
