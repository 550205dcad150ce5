/*
 * Supplies the analytics screen's fixed top-bar pieces: a heading-styled title and a back-arrow
 * icon.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelrefen.japanese.ui.theme.AppFont

/**
 * AppFont.heading keeps this title consistent with other headings.
 */
@Composable
private fun AnalyticsTitle() { Text("数据分析", style = AppFont.heading) }

/**
 * 返回 is the icon's content description for screen readers.
 */
@Composable
private fun AnalyticsBackIcon() { Icon(Icons.Filled.ArrowBack, "返回") }
