/*
 * Renders the question-bank home screen from a QbankHomeUi state and sends every tap to a QbankNav
 * destination; it also supplies a CreationExtras factory lambda for the bank screen's view model.
 * The home content reads ui.value while composing. It shows the overview cards only when home data
 * is present and the state is ready, and otherwise hands off to ExamStateView, whose retry calls
 * viewModel.load(). Taps flow one way, into nav calls, and nothing here writes to the UI state.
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
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.CreationExtras
import com.pelrefen.japanese.data.exam.QbankListKind
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// Scaffold content of the home screen: the bank overview once it is loaded, otherwise the load state.
@Composable
private fun QbankHomeContent(
    viewModel: QbankHomeViewModel,
    ui: State<QbankHomeUi>,
    nav: QbankNav,
    padding: PaddingValues,
) {
    // The scaffold padding is applied to the outer Box, so both the overview branch and the
    // state-view branch stay inside the scaffold insets.
    Box(Modifier.fillMaxSize().padding(padding)) {
        val home = ui.value.home
        // Both checks must pass: home data that exists while the state is not ready still falls
        // through to the state view.
        if (home != null && ui.value.state.isReady) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.base, vertical = AppSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
            ) {
                ExamHeroCard {
                    heroCardContent(home, ui)
                }
                // A null due count counts as zero, so with a null count and no resume the whole
                // row card is left out.
                val due = home.dueCount ?: 0
                val resume = home.resume
                if (due > 0 || resume != null) {
                    ExamRowsCard {
                        examRowsContent(due, nav, resume)
                    }
                }
                // With a null quota no quota card is drawn and no empty space is left for it.
                home.quota?.let {
                    QbankQuotaCard(it)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    // The wrong-answer and review-queue cells both go through openReviewBanks and
                    // differ only in their ReviewBanksKind, while favorites opens practice
                    // directly with a list-kind entry.
                    ExamEntryCell(Icons.Filled.Cancel, "错题本", AppColors.rateAgain) {
                        nav.openReviewBanks(ReviewBanksKind.WRONG)
                    }
                    ExamEntryCell(Icons.Filled.Star, "我的收藏", AppColors.warning) {
                        nav.openPractice(QbankEntry.ListKind(QbankListKind.FAVORITES))
                    }
                    ExamEntryCell(Icons.Filled.NoteAlt, "我的笔记", AppColors.rateEasy) {
                        nav.openNotes()
                    }
                    ExamEntryCell(Icons.Filled.Autorenew, "复习队列", AppColors.rateGood) {
                        nav.openReviewBanks(ReviewBanksKind.DUE)
                    }
                }
                (home.categories ?: emptyList()).forEach { category ->
                    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                        // The weighted Spacer takes the leftover width, which keeps the title at
                        // the start of the row and pushes the count text to the end.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A null category label shows an empty title instead of hiding the
                            // section.
                            ExamSectionTitle(category.label ?: "")
                            Spacer(Modifier.weight(1f))
                            // A null bank list is treated as empty, so the header reads "0 个" and
                            // the card below it still appears.
                            val banks = category.banks ?: emptyList()
                            Text(
                                "${banks.size} 个",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = AppFont.caption,
                            )
                        }
                        ExamRowsCard {
                            categoryBanksContent(category, nav)
                        }
                    }
                }
                // This Spacer adds extra room below the last category when the column is scrolled
                // to the end.
                Spacer(Modifier.height(AppSpacing.xl))
            }
        } else {
            // If the state is not ready, these strings are passed in order to ExamStateView, and
            // its trailing lambda reloads through viewModel.load().
            ExamStateView(
                ui.value.state,
                "登录后开始刷题",
                "做题记录、掌握度和错题都会记在你的账号里",
                "题库暂未开放",
            ) { viewModel.load() }
        }
    }
}

// Builds the bank screen's view model from its bank id and name.
private fun qbankBankViewModelInitializer(
    bank: String,
    name: String,
): CreationExtras.() -> QbankBankViewModel = { QbankBankViewModel(bank, name) }
