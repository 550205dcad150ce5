/*
 * A single-character glyph used as a button face or navigation mark; the tone picks its colour
 * for the surface it sits on.
 */
package com.pelrefen.japanese.ui.home

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 字形的配色场景。 */
enum class AibuddyGlyphTone {
    /** 跟随所在按钮的内容色。 */
    Content,
    /** 顶栏返回等导航符号。 */
    Navigation,
    /** 主色按钮上的反白字。 */
    OnPrimary,
}

@Composable
fun AibuddyGlyph(glyph: String, tone: AibuddyGlyphTone = AibuddyGlyphTone.Content) {
    val color = when (tone) {
        AibuddyGlyphTone.Content -> LocalContentColor.current
        AibuddyGlyphTone.Navigation -> MaterialTheme.colorScheme.onBackground
        AibuddyGlyphTone.OnPrimary -> MaterialTheme.colorScheme.onPrimary
    }
    Text(
        glyph,
        color = color,
        fontSize = if (tone == AibuddyGlyphTone.Navigation) 26.sp else 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
