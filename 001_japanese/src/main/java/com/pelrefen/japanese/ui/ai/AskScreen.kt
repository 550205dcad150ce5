/*
 * Draws the question composer for the ask screen: a persona header, quick actions, the text field
 * with a character counter, image thumbnails, a quota wall and the submit button. Every value
 * shown comes from the AskUi snapshot, and every user action goes back through AskViewModel or the
 * onPickImage callback, so the screen changes only when the caller recomposes it with a new
 * snapshot. The only state held here is whether the style-contrast sheet is open.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.exam.ExamPrimaryButton
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

@Composable
private fun Composer(
    ui: AskUi,
    viewModel: AskViewModel,
    onPickImage: () -> Unit,
) {
    // Kept in remember rather than in the view model, so the sheet closes again whenever this
    // composable leaves composition.
    var showStyleContrast by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        PersonaHeader()

        // The row is enabled when the view model allows submitting or when the field is empty.
        // Once text is typed and canSubmit is false, the quick actions are disabled along with the
        // submit button.
        QuickActionRow(
            enabled = ui.canSubmit || ui.text.isBlank(),
            onStyleContrast = { showStyleContrast = true },
        )

        if (showStyleContrast) {
            // Choosing a prompt closes the sheet, replaces whatever the user had typed, and
            // submits at once. submit() runs right after onTextChanged(), so it relies on the view
            // model already holding the new text.
            StyleContrastSheet(
                onSubmitPrompt = { input ->
                    showStyleContrast = false
                    viewModel.onTextChanged(input)
                    viewModel.submit()
                },
                onDismiss = { showStyleContrast = false },
            )
        }

        // The field stays editable while the service is unavailable; only this notice appears.
        if (!ui.status.isAvailable) {
            Notice("问答服务暂时不可用，稍后再试。你打的字会自动存在本地。")
        }

        // Input is not truncated to the limit. Instead, the counter below turns rateAgain-coloured
        // once the text passes it; for example, with a limit of 500, 501 characters show "501 /
        // 500" in that colour.
        OutlinedTextField(
            value = ui.text,
            onValueChange = viewModel::onTextChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("把题目、你的答案或疑问告诉我", color = Color.Gray) },
            minLines = 4,
            shape = RoundedCornerShape(AppRadius.sm),
        )
        // 字数计数
        Text(
            "${ui.text.length} / ${ui.status.maxCharCount}",
            modifier = Modifier.fillMaxWidth(),
            color = if (ui.text.length > ui.status.maxCharCount)
                AppColors.rateAgain else AppColors.textPlaceholder,
            fontSize = 11.sp,
            textAlign = TextAlign.End,
        )

        // 图片
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Thumbnails appear in list order, and each remove icon deletes its own image by id
            // rather than by position.
            ui.images.forEach { img ->
                Box(contentAlignment = Alignment.TopStart) {
                    Image(
                        bitmap = img.thumbnail,
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(AppRadius.sm)),
                        contentScale = ContentScale.Crop,
                    )
                    // Drawn over the top-end corner of the 72dp thumbnail, with a half-transparent
                    // black disc so the white icon stays visible on any image.
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = "删除",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(20.dp)
                            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                            .clickable { viewModel.removeImage(img.id) },
                        tint = Color.White,
                    )
                }
            }
            // The add tile shows only while there is room for another image. With a limit of 3, it
            // disappears once the third image is added and comes back after one is removed.
            if (ui.images.size < ui.status.maxImageCount) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(AppRadius.sm))
                        .background(AppColors.bgInset)
                        .clickable(enabled = !ui.preparingImage) { onPickImage() },
                    contentAlignment = Alignment.Center,
                ) {
                    // While an image is being prepared, the tile shows a spinner and its click is
                    // disabled, so a second pick cannot start before the first one finishes.
                    if (ui.preparingImage) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = null,
                                tint = AppColors.textSecondary,
                            )
                            Text(
                                "图片",
                                color = AppColors.textSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
        // The hint reads the same maxImageCount that hides the add tile, so the two always agree.
        Text(
            "可以拍课本或截图，最多 ${ui.status.maxImageCount} 张",
            color = AppColors.textPlaceholder,
            fontSize = 11.sp,
        )

        // The wall only adds a message; submitting is still controlled by ui.canSubmit.
        if (ui.quotaBlocked) {
            QuotaWall(ui.quotaHint)
        }

        // The label switches to the thinking text while ui.submitting is true. The remaining-quota
        // line below is drawn only when ui.remainingLine is non-null.
        ExamPrimaryButton(
            title = if (ui.submitting) "正在思考…" else "提问",
            enabled = ui.canSubmit,
            onClick = viewModel::submit,
        )

        // 剩余额度行
        ui.remainingLine?.let { t ->
            Text(
                text = t,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppFont.caption,
            )
        }
    }
}
