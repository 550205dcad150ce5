/*
 * Draws the review screen for a finished question-bank paper from one snapshot of the UI state,
 * choosing a branch by load state. When the paper is ready and has review data, it shows a summary
 * card, one filter chip per filter option, a toggle-all button, the filtered questions with
 * per-question expansion, and a button that opens the wrong-question review. Every tap goes to the
 * view model, which updates the state this screen reads. A failed load shows a placeholder that
 * navigates back, and every other state goes to ExamStateView with a retry that calls load().
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.data.exam.ExamLoadState
import com.pelrefen.japanese.ui.listen.FilterChip
import com.pelrefen.japanese.ui.theme.AppSpacing

// ═════════════════════════════════════════════════════════════════════════════
// 试卷 → 解析
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun QbankPaperReviewContent(
    viewModel: QbankPaperReviewViewModel,
    ui: State<QbankPaperReviewUi>,
    nav: QbankNav,
    padding: PaddingValues
) {
    // The scaffold padding is applied to the outer Box, so every branch below sits inside the same
    // insets.
    Box(Modifier.fillMaxSize().padding(padding)) {
        // The value is read once, so all branches draw from the same snapshot.
        val v = ui.value
        val review = v.review
        when {
            // 已加载但没有解析数据时什么也不画
            v.state == ExamLoadState.Ready -> if (review != null) Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
            ) {
                ExamCard { ReviewSummaryContent(review) }

                // 按档筛 + 全部展开
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // There is one chip per enum entry, in declaration order, and a chip is
                    // selected only when it equals the current filter.
                    PaperReviewFilter.entries.forEach { f ->
                        FilterChip(f.label, v.filter == f) { viewModel.setFilter(f) }
                    }
                    // The weighted spacer pushes the toggle-all button to the end of the row.
                    Spacer(Modifier.weight(1f))
                    // The label is given the State itself rather than the snapshot v, so it reads
                    // the current value on its own.
                    TextButton(onClick = { viewModel.toggleAll() }) { ToggleAllLabel(ui) }
                }

                // When the chosen filter matches no question, a placeholder replaces the empty
                // list.
                if (v.shown.isEmpty()) {
                    ExamPlaceholder(
                        icon = Icons.Filled.Verified,
                        title = "这一档一道都没有",
                        desc = "整卷都做对了，或者换个筛选看看"
                    )
                } else {
                    // A card is open only while its id is in the expanded set, and a tap toggles
                    // just that id.
                    v.shown.forEach { q ->
                        ReviewQuestionCard(
                            q = q,
                            r = review,
                            open = q.id in v.expanded,
                            onToggle = { viewModel.toggle(q.id) }
                        )
                    }
                }

                ExamSecondaryButton("把错题重做一遍", onClick = {
                    nav.openReviewBanks(ReviewBanksKind.WRONG)
                })
                // The bottom space keeps the last button off the scroll edge.
                Spacer(Modifier.height(AppSpacing.xl))
            }

            v.state is ExamLoadState.Failed -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center
            ) {
                ExamPlaceholder(
                    icon = Icons.Filled.Lock,
                    title = "这份卷子打不开了",
                    desc = (v.state as ExamLoadState.Failed).message,
                    action = "返回",
                    onAction = { nav.back() }
                )
            }

            else -> ExamStateView(
                state = v.state,
                feature = "题库暂未开放",
                onRetry = { viewModel.load() }
            )
        }
    }
}
