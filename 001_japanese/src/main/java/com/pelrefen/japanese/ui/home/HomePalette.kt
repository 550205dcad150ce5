/*
 * Colors the home screen draws with, including a separate trap background, border and text set,
 * plus a dark-mode flag.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.ui.graphics.Color

data class HomePalette(
  val primary: Color,
  val primaryDark: Color,
  val primaryLight: Color,
  val card: Color,
  val border: Color,
  val text: Color,
  val secondary: Color,
  val placeholder: Color,
  val trapBg: Color,
  val trapBorder: Color,
  val trapText: Color,
  val isDark: Boolean,
)
