/*
 * Page-level dimensions named by role; each one is a step of the AppSpacing scale.
 */
package com.pelrefen.japanese.ui.theme

object AppDimens {
    val pagePaddingH = AppSpacing.base
    val spaceXs = AppSpacing.xs
    val spaceBase = AppSpacing.base
    val spaceLg = AppSpacing.lg
}
