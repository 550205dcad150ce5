/*
 * Shows a tappable card that offers to resume an unfinished study session. ResumeSessionSection
 * reads the pending summary from the "settings" preferences for the current user, and draws
 * nothing when there is none. Otherwise it passes the summary to ResumeSessionCard along with two
 * callbacks. Resuming navigates to the resume route and leaves the stored session in place.
 * Discarding removes the session from preferences and nulls the local state, so the section
 * disappears on the next recomposition.
 */
package com.pelrefen.japanese.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.ui.navigation.Screen
import com.pelrefen.japanese.ui.study.StudyViewModel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppRadius
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * 恢复未完成学习的入口：仅当 StudyViewModel.pendingSummary 非 null 时显示；
 * 点击卡片进入 StudyResume，放弃则清除 pending 并隐藏卡片。
 */
@Composable
fun ResumeSessionSection(navController: NavController) {
    val app = AppContainer.instance
    val prefs = app.context.prefs("settings")
    // The remember call has no keys, so the summary is read only on first composition; a session
    // saved or cleared elsewhere while this stays composed is not picked up until it re-enters
    // composition.
    var summary by remember {
        mutableStateOf(StudyViewModel.pendingSummary(prefs, app.authService.currentUserId))
    }
    // 无 pending 时不显示
    val current = summary ?: return
    ResumeSessionCard(
        summary = current,
        onResume = remember(navController) { { navController.navigate(Screen.StudyResume.route) } },
        onDiscard = remember(prefs) {
            {
                // Preferences are cleared before the state is nulled, so storage and UI agree; the
                // null triggers a recomposition in which the elvis return hides the card.
                StudyViewModel.clearPendingSession(prefs)
                summary = null
            }
        },
        modifier = Modifier.padding(horizontal = AppSpacing.base).padding(top = AppSpacing.md),
    )
}

/**
 * A stateless card that renders the summary and forwards taps; it never reads or writes stored
 * sessions itself.
 */
@Composable
fun ResumeSessionCard(
    summary: StudyViewModel.Companion.PendingSessionSummary,
    onResume: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 已答条数+1 = 下一个待答词号（不超过总数）
    val next = (summary.answered + 1).coerceAtMost(summary.total)
    // The whole surface triggers resume, but the close IconButton inside consumes its own tap, so
    // discarding does not also resume.
    Surface(
        modifier = modifier.fillMaxWidth().clickable(onClick = onResume),
        shape = RoundedCornerShape(AppRadius.md),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(AppSpacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(28.dp), tint = AppColors.primary)
            Spacer(Modifier.width(AppSpacing.md))
            // Weight 1f lets the text take all the remaining width, which keeps the close button
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("继续上次", color = MaterialTheme.colorScheme.onSurface, style = AppFont.heading.copy(fontSize = 15.sp))
                // "${mode} · 第 X/Y 个词"
                Text(
                    text = "${summary.mode.rawValue} · 第 $next/${summary.total} 个词",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppFont.caption,
                )
            }
            // 放弃 ✕
            IconButton(onClick = onDiscard) { Icon(Icons.Filled.Close, contentDescription = "放弃", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
