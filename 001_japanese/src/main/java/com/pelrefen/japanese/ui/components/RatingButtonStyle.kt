package com.pelrefen.japanese.ui.components

import androidx.compose.ui.graphics.Color

/** 评分按钮三色样式（content / container / border） */
data class RatingButtonStyle(val content: Color, val container: Color, val border: Color)
