/*
 * The app container as a composition local. Nothing has to provide it: the default is the
 * container built at startup, so screens can read it anywhere below the window.
 */
package com.pelrefen.japanese

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAppContainer = staticCompositionLocalOf<AppContainer> { AppContainer.instance }
