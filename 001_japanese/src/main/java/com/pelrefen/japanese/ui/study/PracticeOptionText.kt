/*
 * Draws one option string as text in the caller's color, using the app body style at medium
 * weight.
 */
package com.pelrefen.japanese.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelrefen.japanese.ui.theme.AppFont

internal class PracticeOptionText(
    private val option: String,
) {
    @Composable
    operator fun RowScope.invoke(textColor: Color) {
        Text(
            text = option,
            color = textColor,
            style = AppFont.body.copy(fontWeight = FontWeight.Medium),
        )
    }
}
