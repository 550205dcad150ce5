/*
 * Defines the previous-month chevron icon, labeled for accessibility and tinted with
 * onSurfaceVariant, which is read from the enclosing Material theme at composition time.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun PreviousMonthIcon() {
	Icon(
		imageVector = Icons.Filled.ChevronLeft,
		contentDescription = "上一个月",
		tint = MaterialTheme.colorScheme.onSurfaceVariant,
	)
}
