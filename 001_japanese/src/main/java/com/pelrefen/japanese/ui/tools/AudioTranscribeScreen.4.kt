/*
 * Defines two private Compose building blocks for the audio transcription tools screen: a
 * warning-styled card that shows one message beside a warning icon, and a guide that explains how
 * to share audio or video files into the app from a messaging app or a file manager. Both use the
 * shared theme tokens for colour, spacing, radius and type.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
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

@Composable
private fun MessageCard(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(AppColors.trapBg)
            .border(0.5.dp, AppColors.trapBorder, RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.Warning, contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppColors.trapText,
        )
        Text(text = message, color = AppColors.textPrimary, style = AppFont.body.copy(fontSize = 14.sp))
    }
}

@Composable
private fun ImportGuide() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(AppColors.bgInset)
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "从微信或别的 App 导入", style = AppFont.heading.copy(fontSize = 14.sp))
        // The first argument gives each step's number, 1 then 2.
        GuideRow(1, "微信：点开聊天里的音频或视频文件，右上角「⋯」→「用其他应用打开」→ 选「银妆日语」")
        GuideRow(2, "录音机、文件管理器：长按文件点「分享」→ 选「银妆日语」")
        // This muted caveat says that hold-to-talk voice messages cannot be exported, and only
        // audio or video sent as files can be imported.
        Text(
            text = "微信里按住说话发的语音消息导不出来，只有以文件形式发送的音频 / 视频可以。",
            color = AppColors.textPlaceholder,
            style = AppFont.caption.copy(fontSize = 11.sp),
        )
    }
}
