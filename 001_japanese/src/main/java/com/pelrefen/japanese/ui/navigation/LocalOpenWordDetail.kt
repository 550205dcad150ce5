package com.pelrefen.japanese.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Optional callback taking a Long; null unless an ancestor provides one, so callers must
 * null-check.
 */
val LocalOpenWordDetail = staticCompositionLocalOf<((Long) -> Unit)?> { null }
