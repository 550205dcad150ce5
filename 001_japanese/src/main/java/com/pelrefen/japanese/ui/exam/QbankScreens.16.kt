/*
 * Draws the body of a review-banks screen from the view model's UI state, choosing a layout by the
 * current load state. When ready, it shows a scrolling column with a summary card, a rows card and
 * a centred footnote. When empty, it shows a placeholder whose action navigates back. Any other
 * state goes to the shared state view. Every branch reads ui.value, so a change to that State
 * recomposes the matching branch.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppSpacing

/**
 * ui supplies everything that is drawn, while viewModel is used only to reload from the retry
 * callback.
 */
@Composable
private fun QbankReviewBanksScreenContent(
    viewModel: QbankReviewBanksViewModel,
    ui: State<QbankReviewBanksUi>,
    nav: QbankNav,
    kind: ReviewBanksKind,
    padding: PaddingValues,
) {
    // The outer scaffold padding is applied once here, so all three branches below stay inside it.
    Box(Modifier.fillMaxSize().padding(padding)) {
        // Ready is matched by equality, but Empty is matched by type with is.
        when (val state = ui.value.state) {
            ExamLoadState.Ready -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each card lambda passes its own receiver scope as this, along with ui, to
                    // the helper composables.
                    ExamCard { QbankReviewBanksScreenExamCard(ui, this) }
                    // nav is passed in so that each row can trigger navigation.
                    ExamRowsCard { QbankReviewBanksScreenExamRows(ui, nav, this) }
                    Text(
                        text = ui.value.footnote,
                        modifier = Modifier.fillMaxWidth(),
                        color = AppColors.textPlaceholder,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            is ExamLoadState.Empty -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The icon depends on kind: DUE gets the check-circle icon, and every other
                    // kind gets the auto-awesome icon.
                    ExamPlaceholder(
                        icon = if (kind == ReviewBanksKind.DUE) Icons.Filled.CheckCircle else Icons.Filled.AutoAwesome,
                        title = ui.value.emptyTitle,
                        subtitle = ui.value.emptySubtitle,
                        actionLabel = "回去刷题",
                        onAction = { nav.back() },
                    )
                }
            }
            // Every other state goes to the shared state view, which retries by reloading.
            else -> ExamStateView(
                state,
                "登录后才有" + ui.value.title,
                emptyText = "题库暂未开放",
                onRetry = { viewModel.load() },
            )
        }
    }
}
