/*
 * Draws a Japanese sentence with kana readings above its characters. FuriganaAligner splits the
 * sentence against the kana into segments. If it returns null, the plain sentence is shown,
 * optionally with the kana on its own faded line below. Otherwise the segments are expanded and
 * passed one by one to RubyText inside RubyFlowLayout, which wraps them.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.data.listen.RubySegment
import com.pelrefen.japanese.service.FuriganaAligner
import com.pelrefen.japanese.ui.listen.RubyFlowLayout
import com.pelrefen.japanese.ui.listen.RubyText
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont

@Composable
fun FuriganaSentence(
    sentence: String,
    kana: String,
    modifier: Modifier = Modifier,
    fontSize: Int = 15,
    color: Color = AppColors.textPrimary,
    showFurigana: Boolean = true,
    centered: Boolean = false,
) {
    val align = if (centered) Alignment.CenterHorizontally else Alignment.Start
    val textAlign = if (centered) TextAlign.Center else TextAlign.Start
    // Cached by sentence and kana, so alignment reruns only when either input changes, not on
    // every recomposition.
    val segs = remember(sentence, kana) { FuriganaAligner.segments(sentence, kana) }
    if (segs == null) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = align) {
            Text(sentence, color = color, style = AppFont.jpBody.copy(fontSize = fontSize.sp), textAlign = textAlign)
            // 仅当 kana 自身就是一句可读的假名时才兜底单独成行
            if (showFurigana && kana.isNotEmpty() && FuriganaAligner.kanaLooksLikeSentence(sentence, kana)) {
                // The reading line is 80% of the base size at 70% opacity; the default size of 15
                // gives 12sp.
                Text(kana, color = color.copy(alpha = 0.7f),
                    style = AppFont.jpKana.copy(fontSize = (fontSize * 0.8f).sp), textAlign = textAlign)
            }
        }
        return
    }

    // The gap between wrapped lines scales with font size: 15 gives 4.2dp.
    RubyFlowLayout(modifier = modifier, lineSpacing = (fontSize * 0.28f).dp) {
        expand(segs).forEach { seg ->
            RubyText(seg, fontSize, showFurigana, color, false)
        }
    }
}

// 无注音的片段按单字拆开，便于逐字换行
private fun expand(segs: List<FuriganaAligner.Segment>): List<RubySegment> {
    return segs.flatMap { seg ->
        val ruby = seg.ruby
        if (ruby != null) {
            // A segment with a reading stays one child, so its base and kana wrap together.
            listOf(seg.rubySegment)
        } else {
            // Each character becomes its own segment with no reading, so a three-character run
            // yields three children the layout can wrap between.
            seg.base.map { ch -> RubySegment.of(ch.toString(), null) }
        }
    }
}
