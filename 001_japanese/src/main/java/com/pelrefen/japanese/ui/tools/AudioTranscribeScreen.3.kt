/*
 * Renders the card for a transcription session that is still running. Everything shown is read
 * from the given Running phase. The cancel button only calls the caller's callback, so the caller
 * decides how the session stops.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.service.transcribe.AudioTranscriptionSession
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

// The running-state card: shows the phase title, a progress bar (determinate or not),
// the status and a cancel button.

@Composable
private fun RunningCard(phase: AudioTranscriptionSession.Phase.Running, onCancel: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppRadius.sm))
            .background(MaterialTheme.colorScheme.surface)
            .border(0.5.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(AppRadius.sm))
            .padding(AppSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        // The title is capped at two lines and ends in an ellipsis, so a long title cannot make
        // the card grow without limit.
        Text(phase.title, style = AppFont.heading.copy(fontSize = 15.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A local copy lets the null check below smart-cast the fraction to non-null.
        val fraction = phase.fraction
        if (fraction != null) {
            // The lambda is remembered per fraction value and rebuilt only when the value changes.
            // The indicator reads progress on a 0-to-1 scale, so a fraction of 0.25 fills a
            // quarter of the bar.
            LinearProgressIndicator(
                progress = remember(fraction) { { fraction.toFloat() } },
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.primary,
            )
        } else {
            // No fraction is known, so this bar animates without showing an amount.
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = AppColors.primary)
        }
        Text(phase.status, style = AppFont.caption, color = AppColors.textSecondary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This note says the work continues on other in-app pages but may be stopped by
            // switching apps or locking the screen. Weight 1f gives it only the width the cancel
            // button leaves, so the text wraps rather than pushing the button out.
            Text(
                "在 App 里切到别的页面也会继续转；切到别的 App 或锁屏可能被系统中断。",
                style = AppFont.caption.copy(fontSize = 11.sp),
                color = AppColors.textPlaceholder,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onCancel) { Text("取消") }
        }
    }
}
