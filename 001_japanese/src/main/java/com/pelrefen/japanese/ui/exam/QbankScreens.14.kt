/*
 * Renders the review-bank screen for one ReviewBanksKind: a view model built for that kind
 * supplies a UI state, which fills a summary card (count, subtitle, note) and a list of banks.
 * Tapping a bank hands a practice entry to the QbankNav callback, so this screen reads state and
 * never changes it itself.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppFont
import com.pelrefen.japanese.ui.theme.AppSpacing

// ─── 复习 Bank ─────────────────────────────────────────────────────────────
@Composable
fun QbankReviewBanksScreen(kind: ReviewBanksKind, nav: QbankNav) {
    // The factory's initializer runs only when the current ViewModelStoreOwner has no stored
    // instance of this class, so later recompositions reuse the same view model and its kind.
    val viewModel: QbankReviewBanksViewModel = viewModel(
        factory = viewModelFactory { initializer { QbankReviewBanksViewModel(kind) } },
    )
    // Each new uiState emission recomposes everything below, so the card and bank list always
    // reflect the latest snapshot together.
    val ui by viewModel.uiState.collectAsState()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(horizontal = AppSpacing.lg, vertical = AppSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
        ) {
            // 汇总卡：总题数 + 说明
            ExamCard {
                // Centering both ways keeps the large count, subtitle and note stacked on one axis
                // regardless of text length.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            ui.total.toString(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Bottom alignment plus the 8dp bottom padding lifts the small unit label
                        // off the bottom edge so it sits beside the lower part of the 40sp count.
                        Text(
                            "\u9898",
                            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppFont.body,
                        )
                    }
                    Text(
                        ui.subtitle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                    Text(
                        ui.note,
                        color = AppColors.textPlaceholder,
                        textAlign = TextAlign.Center,
                        style = AppFont.caption,
                    )
                }
            }
            // Banks are composed eagerly in a plain Column, one Surface per entry; an empty list
            // leaves only the summary card.
            ui.banks.forEach { b ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        nav.openPractice(QbankEntry.ListKind(ui.listKind, b.slug, 30))
                    },
                ) {
                    // Each row shows the raw slug as its only label.
                    Text(b.slug, modifier = Modifier.padding(AppSpacing.lg))
                }
            }
        }
    }
}
