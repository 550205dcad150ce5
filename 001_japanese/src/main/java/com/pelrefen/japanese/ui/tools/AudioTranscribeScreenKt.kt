/*
 * A private composable that stacks a gradient button and an outlined button at full width, passing
 * both click callbacks through unchanged so the calling screen decides what each press does.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.ui.components.GradientButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// Column of two buttons: one to choose a recording or video file, one for the video action.
@Composable
private fun PickButtons(onPickFile: () -> Unit, onPickVideo: () -> Unit) {
    // The gap between the two buttons comes from the theme's AppSpacing.sm.
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm), horizontalAlignment = Alignment.Start) {
        // The filled GradientButton is the main action and calls onPickFile directly.
        GradientButton("选择录音或视频文件", onClick = onPickFile, modifier = Modifier.fillMaxWidth(), icon = Icons.Filled.FolderOpen)
        // The outlined style with a 40%-alpha primary border sets this button apart as the
        // secondary choice, and the full corner radius gives it pill ends.
        OutlinedButton(
            onClick = onPickVideo,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppRadius.full),
            border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.4f)),
        ) {
            // With a null content description the icon is decorative, so screen readers announce
            // only the text label.
            Icon(Icons.Filled.VideoLibrary, null, tint = AppColors.primary)
            Spacer(Modifier.width(6.dp))
            // Icon, border and text all use AppColors.primary so the button reads in one colour.
            Text("从视频提取音频（待实现）", color = AppColors.primary)
        }
    }
}
