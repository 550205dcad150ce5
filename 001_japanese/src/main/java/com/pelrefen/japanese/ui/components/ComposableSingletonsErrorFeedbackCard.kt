/*
 * Provides two stateless composables: a fixed 20 dp speaker icon tinted with the primary color and
 * labeled for screen readers, and a small text label saying the user chose this option, colored
 * with the rateAgain color.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

@Composable
fun PlaySoundIcon() {
	Icon(
		imageVector = Icons.Filled.VolumeUp,
		contentDescription = "播放发音",
		modifier = Modifier.size(20.dp),
		tint = AppColors.primary,
	)
}

@Composable
fun SelectedLabel() {
	// Copies the caption style and overrides only the font size to 11 sp, so every other caption
	// attribute is kept.
	val value = AppFont.caption.copy(fontSize = 11.sp)
	Text(
		text = "你选的",
		modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
		color = AppColors.rateAgain,
		style = value,
	)
}
