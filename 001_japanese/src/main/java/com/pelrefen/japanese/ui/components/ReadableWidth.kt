package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 内容最大宽度 */
val ReadableContentMaxWidth: Dp = 720.dp

/** 占满可用宽度，但内容不超过 [max] */
fun Modifier.readableWidth(max: Dp = ReadableContentMaxWidth): Modifier =
    widthIn(max = max).fillMaxWidth()
