/*
 * Declares the composition local that carries PlatformContext down the UI tree.
 */
package com.pelrefen.japanese.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * 通过 CompositionLocal 在 Composable 树里注入 [PlatformContext]，
 * 直接 `LocalPlatformContext.current` 拿即可；未提供时访问会抛错。
 */
val LocalPlatformContext: ProvidableCompositionLocal<PlatformContext> = staticCompositionLocalOf<PlatformContext> {
    // Runs only when no provider exists above the reader, and it throws IllegalStateException.
    error("LocalPlatformContext 未提供：壳层要在根 Composable 用 CompositionLocalProvider 注入")
}
