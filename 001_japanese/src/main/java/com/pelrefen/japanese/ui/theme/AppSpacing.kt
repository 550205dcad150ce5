/*
 * Fixed spacing steps in dp, shared as constants. Every step from xs on is a multiple of 4, running
 * from 4 up to 40, with a 2 dp hairline step below them.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing scale.
 * xxs=2, xs=4, sm=8, md=12, base=16, lg=20, xl=24, xxl=32, xxxl=40; cardPadding=16
 */
object AppSpacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val base = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 40.dp

    /** Inner padding of a card. */
    val cardPadding = base
}
