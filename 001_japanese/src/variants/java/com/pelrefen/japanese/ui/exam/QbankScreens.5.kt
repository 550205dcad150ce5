/*
 * Shows the review question banks for one kind, grouped by category. The screen reuses a view
 * model keyed by the kind, starts loading once, and reads its ui state to pick one of four views:
 * loading, error with retry, empty, or the list. Each category adds a header followed by its bank
 * cards, and tapping a card pushes a session route with that bank's id. A footer names the data
 * source taken from the kind's config.
 */
package com.pelrefen.japanese.ui.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrefen.japanese.ui.theme.AppColors
import com.pelrefen.japanese.ui.theme.AppDimens
import com.pelrefen.japanese.ui.theme.AppFontSize

@Composable
fun QbankReviewBanksScreen(
    kind: ReviewBanksKind,
    nav: QbankNav,
    viewModel: QbankReviewBanksViewModel = viewModel(key = "rb-$kind") {
        QbankReviewBanksViewModel(
            kind = kind,
            bankRepo = QbankBankRepository(),
        )
    },
) {
    val ui by viewModel.ui.collectAsState()
    // Keying on Unit runs load once when the screen enters composition, not on every
    // recomposition. The error view's retry calls load again.
    LaunchedEffect(Unit) { viewModel.load() }

    ExamScaffold(title = ui.title, onBack = nav.back) { padding ->
        val config = QbankReviewBanksConfig.forKind(kind)
        // The order matters: loading wins over error, and error wins over empty. Each return
        // leaves the scaffold content early, so only one state is drawn.
        if (ui.loading) {
            ExamLoading()
            return@ExamScaffold
        }
        if (ui.errorMsg != null) {
            // The fallback text is needed because the delegated ui value cannot be smart-cast
            // after the null check above.
            ExamError(ui.errorMsg ?: "加载失败") { viewModel.load() }
            return@ExamScaffold
        }
        if (ui.banks.isEmpty()) {
            ExamEmpty(text = "暂无${config.tabTitle}")
            return@ExamScaffold
        }
        LazyColumn(
            contentPadding = androidx.compose.foundation.layout.PaddingValues(AppDimens.pagePaddingH, AppDimens.spaceXs, AppDimens.pagePaddingH, AppDimens.spaceBase),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spaceLg),
        ) {
            // Lazy list keys must be unique across the whole list. Header keys carry an hdr-
            // prefix, but bank ids must not repeat across categories.
            ui.banks.forEach { cat ->
                item(key = "hdr-${cat.category}") {
                    QbankCategoryHeader(
                        label = categoryLabel(cat.category),
                        count = cat.banks.size,
                        accent = categoryTone(cat.category),
                    )
                }
                items(items = cat.banks, key = { it.id }) { bank ->
                    QbankBankCard(
                        bank = bank,
                        onClick = { nav.navigator.push(ExamRoutes.qbankSession(bank.id)) },
                    )
                }
            }
            // The footer is a keyed item, so it scrolls as the last row after all categories.
            item(key = "_footer") {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppDimens.spaceBase),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "数据来源：${config.dataSource}",
                        style = TextStyle(fontSize = AppFontSize.sm, color = AppColors.textPlaceholder),
                    )
                }
            }
        }
    }
}

// Accent colour for a question-bank category; unknown or missing categories use the placeholder colour.
private fun categoryTone(category: String?): Color = when (category) {
    "jlpt" -> AppColors.primary
    "exam" -> AppColors.warning
    "topic" -> AppColors.rateGood
    else -> AppColors.textPlaceholder
}
