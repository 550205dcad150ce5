/*
 * Fixed spacing steps in dp, shared as constants. Every step is a multiple of 4, running from 4 up
 * to 40.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing scale.
 * xs=4, sm=8, md=12, base=16, lg=20, xl=24, xxl=32, xxxl=40
 */
object AppSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val base = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 40.dp
}
