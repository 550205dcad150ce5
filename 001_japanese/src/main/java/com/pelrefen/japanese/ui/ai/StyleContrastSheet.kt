/*
 * The style-contrast ("语体对比") pieces of the ask screen: the sheet that takes one sentence and
 * hands it on for StyleContrastTemplate.build, and the answer block that shows the parsed polite,
 * plain and casual forms with the usage note.
 */
package com.pelrefen.japanese.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

/** Sample names of the quick-action chips above the composer. */
object TrialBank {
    /**
     * This string is both the chip name and the title of the sheet's dialog below.
     */
    const val STYLE_CONTRAST = "语体对比"
}

/** 语体对比输入面板：输入一句话，交给 [onSubmitPrompt]（原话，模板由调用方套上）。 */
@Composable
fun StyleContrastSheet(onSubmitPrompt: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft is plain remember state, so it is lost when the sheet leaves composition, and
    // reopening the sheet starts with an empty field.
    var input by remember { mutableStateOf("") }
    // Send passes the trimmed text to onSubmitPrompt and does not close the dialog itself, so
    // closing is left to the caller. It is disabled for blank input, so only non-blank text is
    // ever submitted. Cancel and an outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(TrialBank.STYLE_CONTRAST) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text(
                    "输入一句话（中文或日语），看它的敬体、普通体和口语三种说法。",
                    style = AppFont.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The field allows several lines and starts at two lines tall, with no upper limit
                // on line count.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmitPrompt(input.trim()) }, enabled = input.isNotBlank()) { Text("发送") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 语体对比答案：三种说法各一行，适用场合（有时）在最后。 */
@Composable
fun StyleContrastAnswer(contrast: StyleContrast, input: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        // The submitted sentence is echoed above the forms only when it is not blank.
        if (input.isNotBlank()) {
            Text(input, style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // zip pairs the labels with the polite, plain and casual forms in that order and stops at
        // the shorter list. If LABELS held only two entries, the casual form would not be shown.
        val forms = StyleContrastTemplate.LABELS.zip(listOf(contrast.polite, contrast.plain, contrast.casual))
        forms.forEach { (label, text) ->
            Text("$label：", color = AppColors.trapText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(text, style = AppFont.body, color = MaterialTheme.colorScheme.onSurface)
        }
        // The usage line appears whenever usage is non-null, even when it is an empty string.
        contrast.usage?.let {
            Text("${StyleContrastTemplate.USAGE_LABEL}：$it", style = AppFont.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
