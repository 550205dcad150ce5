/*
 * Renders a caller-supplied card inside a capture region, then snapshots that region into a PNG
 * that is either saved to the gallery or handed to the system share action. The capture controller
 * is remembered once and bound to the Box through captureTarget, so both buttons snapshot the same
 * region. Each button press starts an asynchronous capture on the composition's coroutine scope.
 * Outcomes reach the user only through a single toast state shown under the buttons. A small brand
 * footer composable is also provided for cards to place inside themselves.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.platform.captureTarget
import com.pelrefen.japanese.ui.platform.rememberCaptureController
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 通用分享卡片 Sheet：渲染 [card] Composable → 截图 → 保存相册 / 系统分享。
 * 卡片外套一层 ShareExportEnvironment。
 */
@Composable
fun ShareCardSheet(
    title: String,
    fileName: String,
    onClose: () -> Unit,
    card: @Composable () -> Unit,
) {
    // This must be the same instance passed to captureTarget below, because captureThen snapshots
    // whatever region that modifier marks.
    val capture = rememberCaptureController()
    // This scope is tied to this composition, so a capture still running is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val actions = AppContainer.instance.actions
    // There is a single message slot, so each outcome overwrites the previous one, and null hides
    // the message row entirely.
    var toast by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.base, vertical = AppSpacing.lg)
            .padding(bottom = AppSpacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = AppFont.heading, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("关闭") }
        }
        Spacer(Modifier.height(AppSpacing.md))

        // 要截图的区域
        Box(
            modifier = Modifier.captureTarget(capture),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only content inside this Box, the card in its export environment, ends up in the
            // image. The title row and the buttons are never captured.
            ShareExportEnvironment { card() }
        }

        Spacer(Modifier.height(AppSpacing.lg))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    capture.captureThen(scope) { bmp ->
                        if (bmp == null) {
                            // A null bitmap means the capture produced nothing. The user is asked
                            // to retry instead of an empty file being written.
                            toast = "图片还没渲染好，再试一次"
                            return@captureThen
                        }
                        // Appending the current milliseconds keeps repeated saves distinct; prefix
                        // "word" gives "word_<millis>.png". The Boolean result from
                        // saveImageToGallery picks the success or failure message.
                        val ok = actions.saveImageToGallery(bmp, "${fileName}_${System.currentTimeMillis()}.png")
                        toast = if (ok) "已保存到相册" else "保存失败"
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(AppRadius.full),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.primaryLight,
                    contentColor = AppColors.primary,
                ),
            ) { Text("保存到相册") }
            Button(
                onClick = {
                    capture.captureThen(scope) { bmp ->
                        if (bmp == null) {
                            toast = "图片还没渲染好，再试一次"
                            return@captureThen
                        }
                        // Unlike saving, sharing sets no message afterwards, so only the
                        // null-bitmap case reports anything back.
                        actions.shareImage(bmp, "${fileName}_${System.currentTimeMillis()}.png")
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(AppRadius.full),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
            ) { Text("分享") }
        }
        // The spacer sits inside the let block, so no gap is reserved below the buttons while
        // there is no message.
        toast?.let {
            Spacer(Modifier.height(AppSpacing.sm))
            Text(it, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 卡片品牌角标（独立，供各卡复用）。*/
@Composable
fun ShareCardBrandFooter(tint: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.White) {
    // The row holds a 24dp logo mark, a 6dp gap and the name text, left-aligned.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        BrandLogoMark(24.dp)
        Spacer(Modifier.width(6.dp))
        // Only the text uses tint, at alpha 0.7, so the default white becomes 70% opaque white;
        // the logo mark gets no tint here.
        Text(
            "晴空学堂",
            style = AppFont.caption.copy(color = tint.copy(alpha = 0.7f)),
        )
    }
}
