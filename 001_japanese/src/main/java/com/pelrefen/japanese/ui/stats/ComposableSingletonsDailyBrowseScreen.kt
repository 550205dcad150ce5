/*
 * Supplies the daily browse screen's back-arrow icon, with 返回 as its accessibility description.
 */
package com.pelrefen.japanese.ui.stats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun DailyBrowseBackIcon() { Icon(Icons.Filled.ArrowBack, "返回") }
