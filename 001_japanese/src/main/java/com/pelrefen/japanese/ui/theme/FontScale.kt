/*
 * Turns a stored font size level into a Compose text scale for everything below it.
 * ProvideUserFontScale keeps the level from the settings store as state and re-reads it on change,
 * and ProvideFontSizeLevel swaps in a copy of LocalDensity whose fontScale comes from
 * combinedFontScale, leaving pixel density unchanged so only sp sizes move.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.pelrefen.japanese.platform.LocalPlatformContext
import kotlin.math.max

/** Combined Compose `density.fontScale` after applying the app font size on top of the system scale. */
fun combinedFontScale(systemFontScale: Float, level: FontSizeLevel): Float {
    val scaled = systemFontScale * level.scale
    // Shrinking levels are never capped, while enlarging ones stop at 2 or at the system scale,
    // whichever is higher. Example: system 2.5 with LARGE gives 2.875, capped to 2.5, and system
    // 1.5 with EXTRA_LARGE gives 1.95, which is kept.
    return if (level.scale <= 1f) scaled else scaled.coerceAtMost(max(FontSizeLevel.MAX_COMBINED_FONT_SCALE, systemFontScale))
}

/**
 * Mirrors [FontSizeLevel.scale] onto Compose [Density.fontScale] so every `sp` in [content] scales.
 */
@Composable
fun ProvideFontSizeLevel(
    level: FontSizeLevel,
    content: @Composable () -> Unit
) {
    val current = LocalDensity.current
    val scaledDensity = Density(
        density = current.density,
        fontScale = combinedFontScale(current.fontScale, level)
    )
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        content = content
    )
}

/**
 * Reads [FontSizeLevel] from the settings preference store, keeps it in sync with
 * preference changes and applies it to [LocalDensity].
 */
@Composable
fun ProvideUserFontScale(content: @Composable () -> Unit) {
    val context = LocalPlatformContext.current
    val prefs = remember(context) { context.prefs(FontSizeLevel.PREFS_NAME) }
    var level by remember(prefs) { mutableStateOf(FontSizeLevel.read(prefs)) }
    DisposableEffect(prefs) {
        // A null key counts as a change to any key, so the level is re-read then too.
        val listener: (String?) -> Unit = { key ->
            if (key == null || key == FontSizeLevel.PREF_KEY) {
                level = FontSizeLevel.read(prefs)
            }
        }
        prefs.addChangeListener(listener)
        // Re-reading after registering catches a write made between the initial read and listener
        // registration.
        level = FontSizeLevel.read(prefs)
        onDispose {
            prefs.removeChangeListener(listener)
        }
    }
    ProvideFontSizeLevel(level = level, content = content)
}
