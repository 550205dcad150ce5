/*
 * Holds the desktop release version as a compile-time constant string.
 */
package com.pelrefen.japanese.desktop

/**
 * Desktop release version.
 */
object DesktopBuildInfo {
  const val VERSION = "1.0.2"
}
