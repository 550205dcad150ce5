/*
 * Provides left and right chevron icons for stepping the stats view one month back or forward.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 上月 is the content description announced by screen readers.
 */
@Composable
private fun StatsPrevMonthIcon() { Icon(Icons.Filled.ChevronLeft, "上月") }

/**
 * 下月 is its content description.
 */
@Composable
private fun StatsNextMonthIcon() { Icon(Icons.Filled.ChevronRight, "下月") }
