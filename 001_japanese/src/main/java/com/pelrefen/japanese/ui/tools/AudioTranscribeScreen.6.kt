/*
 * Shows the caller's recent transcripts as a list of rounded, bordered rows. Tapping a row hands
 * its transcript to onOpen, and a long press hands it to onLongPress. The heading tells users that
 * a long press deletes. Only the callbacks act on a transcript; this section does nothing to the
 * data itself.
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
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.service.transcribe.AudioTranscript
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/* ============================================================
 * 「最近转过的」区（删除入口：长按条目）
 * ============================================================ */

@Composable
private fun RecentSection(
    recent: List<AudioTranscript>,
    onOpen: (AudioTranscript) -> Unit,
    onLongPress: (AudioTranscript) -> Unit,
) {
    // An empty list shows nothing at all, not even the heading, so the section takes no space.
    if (recent.isEmpty()) return
    // remember keeps one formatter across recompositions instead of building one per frame. The
    // pattern gives an unpadded month and day with a 24-hour time, so 5 March at 9:07 reads 3月5日
    // 09:07.
    val dateFormat = remember { SimpleDateFormat("M月d日 HH:mm", Locale.CHINA) }

    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        Text(
            text = "最近转过的（长按删除）",
            style = AppFont.heading.copy(fontSize = 14.sp),
        )
        // Rows follow the list's order. In the modifier chain, clip comes before background so the
        // fill gets rounded corners. Padding comes after combinedClickable, so the padded area
        // also responds to touch. Each row's lambdas capture their own transcript.
        recent.forEach { transcript ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppRadius.sm))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(
                        width = 0.5.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = RoundedCornerShape(AppRadius.sm),
                    )
                    .combinedClickable(
                        role = Role.Button,
                        onLongClick = { onLongPress(transcript) },
                        onClick = { onOpen(transcript) },
                    )
                    .padding(horizontal = AppSpacing.md, vertical = AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the chevron leaves, which keeps
                // the chevron at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // A long title is cut to one line with an ellipsis, so every row keeps the
                    // same height.
                    Text(
                        text = transcript.title,
                        style = AppFont.body.copy(fontSize = 14.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joins the creation time, the duration formatted by AudioTranscript.clock and
                    // the character count with middle dots, as in 3月5日 09:07 · … · 1200 字.
                    Text(
                        text = "${dateFormat.format(Date(transcript.createdAtMillis))} · " +
                            "${AudioTranscript.clock(transcript.duration)} · " +
                            "${transcript.characterCount} 字",
                        style = AppFont.caption.copy(fontSize = 11.sp),
                        color = AppColors.textSecondary,
                    )
                }

                // The chevron only decorates, so its contentDescription is null. Role.Button on
                // the row already tells accessibility services that the row is an action.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.textPlaceholder,
                )
            }
        }
    }
}
