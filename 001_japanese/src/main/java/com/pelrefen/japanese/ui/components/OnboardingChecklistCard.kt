/*
 * Draws a collapsible onboarding checklist card from an OnboardingChecklist. The card has a header
 * with a done/total badge, an animated progress bar, and then either the full task list or a
 * single row. The card holds only its own expansion state. Dismissal and task taps go back to the
 * caller through onDismiss and onTapTask. TaskRow draws each task and asks iconFor for the task's
 * icon. Finished tasks are drawn without any tap handling.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrefen.japanese.domain.model.OnboardingChecklist
import com.pelrefen.japanese.domain.model.OnboardingTask
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/** 新手任务卡：折叠时只显示下一个任务，展开后列出全部任务 */
@Composable
fun OnboardingChecklistCard(
    checklist: OnboardingChecklist,
    onTapTask: (OnboardingTask) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This uses remember rather than rememberSaveable, so the card starts collapsed every time it
    // enters composition and after the activity is recreated.
    var isExpanded by remember { mutableStateOf(false) }
    // When checklist.progress changes, the bar animates from its last shown value to the new one
    // (for example from 0.4 to 0.6) rather than jumping.
    val progress by animateFloatAsState(targetValue = checklist.progress, label = "onboardingProgress")

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(AppSpacing.base)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only this inner row toggles expansion. weight(1f) gives it all the width except
                // the close button, so tapping the button never expands or collapses the card.
                Row(
                    modifier = Modifier.weight(1f).clickable { isExpanded = !isExpanded },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                ) {
                    Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(15.dp), tint = AppColors.primary)
                    Text(
                        "新手任务",
                        style = AppFont.heading.copy(fontSize = 15.sp),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The pill badge shows the counts straight from the checklist, for example
                    // "2/5".
                    Surface(shape = RoundedCornerShape(AppRadius.full), color = AppColors.primaryLight) {
                        Text(
                            "${checklist.doneCount}/${checklist.totalCount}",
                            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = 2.dp),
                            style = AppFont.caption.copy(fontSize = 12.sp),
                            color = AppColors.primary,
                        )
                    }
                    Icon(
                        if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = AppColors.textPlaceholder,
                    )
                }
                // The card does not hide itself on dismiss. The caller has to stop composing it
                // inside onDismiss.
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "关闭",
                        modifier = Modifier.size(16.dp),
                        tint = AppColors.textPlaceholder,
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.sm))

            // The lambda overload reads the animated value when the bar is drawn. With gapSize set
            // to 0 and an empty stop indicator, it draws as one plain continuous bar.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(AppRadius.full)),
                color = AppColors.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )

            Spacer(Modifier.height(AppSpacing.sm))

            // The full list slides in and out with the default enter and exit animations. Each
            // row's done state comes from checklist.isDone, so finished tasks stay in the list but
            // are struck through.
            AnimatedVisibility(visible = isExpanded) {
                Column {
                    checklist.tasks.forEachIndexed { index, task ->
                        TaskRow(task = task, isDone = checklist.isDone(task), onTap = onTapTask)
                        // Dividers go only between rows, never after the last one, and each starts
                        // indented from the row's leading edge.
                        if (index < checklist.tasks.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = 34.dp),
                                thickness = 0.5.dp,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                }
            }

            // This block switches on isExpanded immediately. While the full list is still
            // animating out, the single next-task row already appears beneath it.
            if (!isExpanded) {
                // If nextTask is null, nothing is drawn below the bar. When it is present, the row
                // always shows as unfinished and tappable, no matter what isDone would say.
                checklist.nextTask?.let { task ->
                    TaskRow(task = task, isDone = false, onTap = onTapTask)
                }
            }
        }
    }
}

/**
 * This renders one task line. Its look and its tap behaviour depend only on the isDone flag the
 * caller passes in.
 */
@Composable
private fun TaskRow(task: OnboardingTask, isDone: Boolean, onTap: (OnboardingTask) -> Unit) {
    // The clickable is added only for unfinished tasks, so done rows ignore taps. It comes before
    // padding, so the ripple covers the padded height too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!isDone) Modifier.clickable { onTap(task) } else Modifier)
            .padding(vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // A done task shows a check mark in the success colour instead of its own icon.
        Icon(
            imageVector = if (isDone) Icons.Filled.CheckCircle else iconFor(task),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (isDone) AppColors.success else AppColors.primary,
        )
        Column(modifier = Modifier.weight(1f)) {
            // The title is always shown. When the task is done, it is struck through and dimmed to
            // the placeholder colour.
            Text(
                task.title,
                style = AppFont.body.copy(fontSize = 14.sp, textDecoration = if (isDone) TextDecoration.LineThrough else null),
                color = if (isDone) AppColors.textPlaceholder else MaterialTheme.colorScheme.onSurface,
            )
            // The subtitle, and the chevron further down, appear only while the task is
            // unfinished. This keeps finished rows down to a single short line.
            if (!isDone) {
                Text(
                    task.subtitle,
                    style = AppFont.caption.copy(fontSize = 12.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (!isDone) {
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(16.dp), tint = AppColors.textPlaceholder)
        }
    }
}

/**
 * This when has no else branch, so every new OnboardingTask value needs an entry here or the
 * expression will not compile.
 */
private fun iconFor(task: OnboardingTask): ImageVector = when (task) {
    OnboardingTask.PROFILE -> Icons.Filled.AccountCircle
    OnboardingTask.FIRST_SESSION -> Icons.Filled.MenuBook
    OnboardingTask.FIRST_REVIEW -> Icons.Filled.Refresh
    OnboardingTask.REMINDER -> Icons.Filled.Notifications
    OnboardingTask.SHARE -> Icons.Filled.Share
}
