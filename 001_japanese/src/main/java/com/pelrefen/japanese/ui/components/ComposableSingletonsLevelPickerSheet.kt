/*
 * Defines a close icon for the level picker sheet, tinted with onSurfaceVariant so it follows
 * whichever color scheme the enclosing Material theme provides.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun LevelPickerCloseIcon() {
	Icon(
		imageVector = Icons.Filled.Close,
		contentDescription = "关闭",
		tint = MaterialTheme.colorScheme.onSurfaceVariant,
	)
}
