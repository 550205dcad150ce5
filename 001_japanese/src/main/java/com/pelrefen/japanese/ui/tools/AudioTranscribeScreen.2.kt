/*
 * Draws a fixed intro block for a Japanese audio transcription tool, with a tinted icon tile on
 * the left and two text lines on the right. It holds no state and takes no parameters, and its
 * Chinese copy is hard-coded. The copy says recordings become one sentence per line, that
 * vocabulary can be picked from the result, and that on-device offline recognition keeps files
 * from being uploaded.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Intro card: an audio icon beside a heading and a caption.

@Composable
private fun IntroCard() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(AppRadius.sm))
                .background(AppColors.primaryLight),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.GraphicEq,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppColors.primary,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // copy changes only the font size and keeps the rest of the theme heading style.
            Text("把日语录音转成文字", style = AppFont.heading.copy(fontSize = 16.sp))
            Text(
                "新闻、听力材料、课堂录音、视频都可以。转完一句一行，再从里面挑出值得记的生词。" +
                    "全程用手机系统自带的离线识别，文件不会上传。",
                color = AppColors.textSecondary, style = AppFont.caption,
            )
        }
    }
}
