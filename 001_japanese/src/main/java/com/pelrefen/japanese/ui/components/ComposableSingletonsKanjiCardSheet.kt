/*
 * Provides the icon and label pieces of the kanji card sheet. The back and close icons share the
 * onSurfaceVariant tint read from the current Material theme, and a caption-styled label reads
 * stroke order.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelrefen.japanese.ui.theme.AppFont

@Composable
fun KanjiCardBackIcon() {
	Icon(
		imageVector = Icons.Filled.ArrowBack,
		contentDescription = "返回上一个字",
		tint = MaterialTheme.colorScheme.onSurfaceVariant,
	)
}

@Composable
fun KanjiCardCloseIcon() {
	Icon(
		imageVector = Icons.Filled.Close,
		contentDescription = "关闭",
		tint = MaterialTheme.colorScheme.onSurfaceVariant,
	)
}

@Composable
fun RowScope.StrokeOrderLabel() {
	Text(
		text = "笔顺",
		style = AppFont.caption,
	)
}
