/*
 * The app's text styles as fixed constants in sp. They carry no colour, so the surrounding theme
 * or the caller decides it, and they follow the user's font size through the Density fontScale
 * that ProvideUserFontScale sets, like every other sp size.
 */
package com.pelrefen.japanese.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text style scale.
 * badge=11, captionMono=12, small=12, caption=13, body=16, heading=17, title=24,
 * jpKana=13, jpBody=16, jpPhrase=18, jpTitle=26
 */
object AppFont {
    val badge = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.SemiBold)
    val small = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val captionMono = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontFamily = FontFamily.Monospace)
    val caption = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    val label = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
    val bodySm = TextStyle(fontSize = 13.sp, lineHeight = 19.sp)
    val bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val bodyMediumBold = bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
    val serif = body.copy(fontFamily = FontFamily.Serif)
    val titleMedium = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
    val heading = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    val navTitle = heading
    val title2 = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val title = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold)
    val stat = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold)

    // Japanese text: roomier line height for kanji with furigana above.
    val jpKana = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val jpBody = TextStyle(fontSize = 16.sp, lineHeight = 26.sp)
    val jpPhrase = TextStyle(fontSize = 18.sp, lineHeight = 28.sp, fontWeight = FontWeight.Medium)
    val jpTitle = TextStyle(fontSize = 26.sp, lineHeight = 34.sp, fontWeight = FontWeight.SemiBold)
}
